/*
 * Mutable bean of three text fields. The tests reuse one instance and change only the level
 * between submissions, so each submission carries the level that is current at that moment.
 */
package com.gartavia.utils;

/**
 * The role data that the host fills and hands to doChannelSubmitGameData.
 */
public class JuHeGameData {

    private String roleId;
    private String roleLevel;
    private String serverId;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }
}
