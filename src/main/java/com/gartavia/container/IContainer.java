/*
 * The calls that a channel plug-in answers. doChannelInit is the only call that takes the
 * Activity, and the tests always make it before login. Login, switch, logout, pay and exit answer
 * through the callbacks passed in, while the float, game centre and game data calls return
 * nothing. The on... methods follow the host activity's lifecycle, one for each activity event.
 */
package com.gartavia.container;

import android.app.Activity;
import android.content.Intent;

import com.gartavia.callback.OnAppExitCallBack;
import com.gartavia.callback.OnChannelLoginCallback;
import com.gartavia.callback.OnInitCallBack;
import com.gartavia.callback.OnLogoutCallBack;
import com.gartavia.callback.OnPayCallBack;
import com.gartavia.utils.JuHeGameData;
import com.gartavia.utils.JuHePayInfo;

/**
 * What the JuHe aggregator calls on a channel plug-in.
 */
public interface IContainer {
    String getChannelSdkVersion();

    void doChannelInit(Activity act, OnInitCallBack icb);

    void doChannelLogin(OnChannelLoginCallback lcb);

    void doChannelSwitchAccount(OnLogoutCallBack logoutcb);

    void doChannelLogout(OnLogoutCallBack logoutcb);

    void doChannelShowGameCenter();

    void doChannelShowFloat();

    void doChannelHideFloat();

    /**
     * Answers through pcb; the tests see ERROR_PAY as "-1004" until the server counts the order as
     * paid.
     */
    void doChannelPay(JuHePayInfo payinfo, OnPayCallBack pcb);

    /**
     * type is one of the JuHeConstants strings, and each one is sent as its own role event.
     */
    void doChannelSubmitGameData(JuHeGameData ghgdata, String type);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onBackPressed();

    void onDestroy();

    void onNewIntent(Intent intent);

    void onPause();

    void onRestart();

    void onResume();

    void onStart();

    void onStop();

    void doChannelAppExit(OnAppExitCallBack exit);
}
