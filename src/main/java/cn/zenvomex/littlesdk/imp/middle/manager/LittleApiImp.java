/*
 * Wraps the account server's endpoints as static calls. Signed calls read the app key, device
 * IMEI, private key and channel from the GGodSdkImp singleton, build a signature by MD5-hashing
 * the private key followed by name/value pairs, and hand the request to WebAPI with an
 * RPC.Callback. Every callback turns the reply into exactly one InnerCallback (or IFlashCallback)
 * call. A JSON "error" field becomes onFailed with its text, a transport failure passes the server
 * content through, and a JSON read error becomes "json_error". JuHeAcyncTask is a separate
 * AsyncTask that POSTs a body to a URL off the main thread and hands the reply text, or null, to a
 * JuHeWebResult on the UI thread.
 */
package cn.zenvomex.littlesdk.imp.middle.manager;

import android.os.AsyncTask;
import android.util.Log;

import cn.zenvomex.littlesdk.IFlashCallback;
import cn.zenvomex.littlesdk.imp.middle.GGodSdkImp;
import cn.zenvomex.littlesdk.imp.middle.common.InnerCallback;
import cn.zenvomex.littlesdk.imp.middle.common.JuHeWebResult;
import cn.zenvomex.littlesdk.imp.middle.common.WebAPI;
import cn.zenvomex.littlesdk.utils.CommonUtils;
import cn.zenvomex.littlesdk.web.RPC;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LittleApiImp {
	
	/**
	 * Tag shared by every log call in this class and in JuHeAcyncTask.
	 */
	static final String LOG_TAG = "kxd";
	
	/**
	 * The password is hashed once into psw, and that same hash is both sent and signed, so the raw
	 * password never reaches WebAPI. On success the whole reply JSON is passed on as a string.
	 */
	public static void register(final String username, final String password, final InnerCallback cb) {
		final String client_id = GGodSdkImp.instance().getAppKey();
		final String imei = GGodSdkImp.instance().getImei();
		final String private_key = GGodSdkImp.instance().getAppPrivateKey();
		final String channel = GGodSdkImp.instance().getAppChannel();
		final String psw = CommonUtils.instance().md5(password);
		
		// The signature input is the private key followed by each field name and its value, with
		// names in alphabetical order and no separators. For example, key K, channel c, client_id
		// 7, imei i, hash h and user u give "Kchannelcclient_id7imeiipasswordhusernameu". Changing
		// the order or a name changes the digest.
		String sign_data = private_key + 
						"channel" + channel + 
						"client_id" + client_id + 
						"imei" + imei + 
						"password" + psw + 
						"username" + username;
		final String sign = CommonUtils.instance().md5(sign_data);
		
		// The same literal string sits in this position in fastRegister, fastRegisterPhone, login
		// and logout.
		WebAPI.register(username, psw, imei, channel, client_id, "sj.V1.6.3", sign, new RPC.Callback() {
			@Override
			public void onSuccess(JSONObject res, Header[] headers) {
				try {
					// An HTTP success can still carry a server error, so "error" is checked before
					// the reply is treated as success. getString can throw JSONException, which
					// the catch turns into "json_error".
					if(res.has("error")) {
						cb.onFailed(res.getString("error"));
						return;
					}
					cb.onSuccess(res.toString());
				} catch (JSONException e) {
					e.printStackTrace();
					cb.onFailed("json_error");
				}
			}
			@Override
			public void onFailure(int statusCode, String content) {
				cb.onFailed(content);
			}
		});
	}
	
	/**
	 * Only the bind password is hashed. Unlike register, no IMEI or channel is sent or signed, and
	 * success reports an empty string instead of the reply.
	 */
	public static void bindAccount(final String username, final String bind_username, final String bind_password, final InnerCallback cb) {
		
		final String client_id = GGodSdkImp.instance().getAppKey();
		final String psw = CommonUtils.instance().md5(bind_password);
		final String private_key = GGodSdkImp.instance().getAppPrivateKey();
		
		// The signed names follow the same alphabetical rule: bind_password, bind_username,
		// client_id, username.
		String sign_data = private_key + 
						"bind_password" + psw + 
						"bind_username" + bind_username + 
						"client_id" + client_id + 
						"username" + username;
		String sign = CommonUtils.instance().md5(sign_data);

		WebAPI.bindAccount(username, bind_username, psw, client_id, sign, new RPC.Callback() {
			@Override
			public void onSuccess(JSONObject res, Header[] headers) {
				try {
					if(res.has("error")) {
						cb.onFailed(res.getString("error"));
						return;
					}
					cb.onSuccess("");
				} catch (JSONException e) {
					e.printStackTrace();
					cb.onFailed("json_error");
				}
			}
			@Override
			public void onFailure(int statusCode, String content) {
				cb.onFailed(content);
			}
		});
	}
	
	/*快速注册*/
	public static void fastRegister(final InnerCallback cb) {
		// No username or password is supplied, so the signature covers only channel, client_id and
		// imei, and the reply JSON is passed on whole.
		final String client_id = GGodSdkImp.instance().getAppKey();
		final String imei = GGodSdkImp.instance().getImei();
		final String private_key = GGodSdkImp.instance().getAppPrivateKey();
		final String channel = GGodSdkImp.instance().getAppChannel();
		
		String sign_data = private_key + 
						"channel" + channel + 
						"client_id" + client_id + 
						"imei" + imei;
		String sign = CommonUtils.instance().md5(sign_data);
		
		WebAPI.fastRegister(imei, channel, client_id, "sj.V1.6.3", sign, new RPC.Callback() {
			@Override
			public void onSuccess(JSONObject res, Header[] headers) {
				try {
					if(res.has("error")) {
						cb.onFailed(res.getString("error"));
						return;
					}
					cb.onSuccess(res.toString());
				} catch (JSONException e) {
					e.printStackTrace();
					cb.onFailed("json_error");
				}
			}
			@Override
			public void onFailure(int statusCode, String content) {
				cb.onFailed(content);
			}
		});
	}
	
	/**
	 * The verify value is sent alongside the phone number and signed under the name "token", which
	 * sorts after "phone" in the alphabetical order of the signature.
	 */
	public static void fastRegisterPhone(final String phoneNumber, final String verify, final InnerCallback cb) {
		final String client_id = GGodSdkImp.instance().getAppKey();
		final String imei = GGodSdkImp.instance().getImei();
		final String private_key = GGodSdkImp.instance().getAppPrivateKey();
		final String channel = GGodSdkImp.instance().getAppChannel();
		
		String sign_data = private_key + 
						"channel" + channel + 
						"client_id" + client_id + 
						"imei" + imei + 
						"phone" + phoneNumber + 
						"token" + verify;
		String sign = CommonUtils.instance().md5(sign_data);
		
		WebAPI.fastRegisterPhone(phoneNumber, verify, imei, channel, client_id, "sj.V1.6.3", sign, new RPC.Callback() {
			@Override
			public void onSuccess(JSONObject res, Header[] headers) {
				try {
					if(res.has("error")) {
						cb.onFailed(res.getString("error"));
						return;
					}
					cb.onSuccess(res.toString());
				} catch (JSONException e) {
					e.printStackTrace();
					cb.onFailed("json_error");
				}
			}
			@Override
			public void onFailure(int statusCode, String content) {
				cb.onFailed(content);
			}
		});
	}
	
	/**
	 * Unlike register, success delivers only the reply's "code" field. A reply without it makes
	 * getString throw and ends in "json_error".
	 */
	public static void login(final String username, final String password, boolean password_flg, boolean forced, final InnerCallback cb) {
		final String client_id = GGodSdkImp.instance().getAppKey();
		final String imei = GGodSdkImp.instance().getImei();
		final String private_key = GGodSdkImp.instance().getAppPrivateKey();
		final String channel = GGodSdkImp.instance().getAppChannel();
		
		// password_flg: the password is already hashed
		String _password = password;
		// The empty branch keeps the given hash unchanged. Hashing it again would send and sign a
		// hash of a hash, which would not match register's single hash.
		if (password_flg) {
		} else {
			_password = CommonUtils.instance().md5(password);
		}
		
		String sign_data = private_key + 
						"channel" + channel + 
						"client_id" + client_id + 
						"imei" + imei + 
						"password" + _password + 
						"username" + username;
		String sign = CommonUtils.instance().md5(sign_data);
		
		WebAPI.login(username, _password, imei, channel, client_id, "sj.V1.6.3", sign, new RPC.Callback() {
			@Override
			public void onSuccess(JSONObject res, Header[] headers) {
				Log.e(LOG_TAG, "Login Success");
				try {
					if(res.has("error")) {
						cb.onFailed(res.getString("error"));
						return;
					}
					cb.onSuccess(res.getString("code"));
				} catch (JSONException e) {
					e.printStackTrace();
					cb.onFailed("json_error");
				}
			}
			@Override
			public void onFailure(int statusCode, String content) {
				Log.e(LOG_TAG, "Login Failed");
				cb.onFailed(content);
			}
		});
	}

	/**
	 * Reports through IFlashCallback with a numeric code, so the server's text is dropped. An
	 * "error" reply and a transport failure both give -1006, and because only has() is read, no
	 * JSONException can arise here.
	 */
	public static void logout(final String username, final IFlashCallback cb) {
		
		final String client_id = GGodSdkImp.instance().getAppKey();
		final String private_key = GGodSdkImp.instance().getAppPrivateKey();
		
		// Signed names in order: client_id, then username.
		String sign_data = private_key + 
					"client_id" + client_id + 
					"username" + username;
		String sign = CommonUtils.instance().md5(sign_data);
		
		WebAPI.logout(username, client_id, "sj.V1.6.3", sign, new RPC.Callback() {
			@Override
			public void onSuccess(JSONObject res, Header[] headers) {
				if(res.has("error")) {
					cb.onFailed(-1006);
					return;
				}
				cb.onSuccess("");
			}
			@Override
			public void onFailure(int statusCode, String content) {
				Log.e(LOG_TAG, "Logout Failed");
				cb.onFailed(-1006);
			}
		});
	}
	
	/**
	 * Authenticated by accessToken instead of a signature. The old and new passwords are each
	 * hashed with the same md5 used by register and login.
	 */
	public static void changePasswordByPassword(final String accessToken, final String oldPassword, final String newPassword, final InnerCallback cb) {
		
		final String oldPasswordMd5 = CommonUtils.instance().md5(oldPassword);
		final String passwordMd5 = CommonUtils.instance().md5(newPassword);
		
		WebAPI.changePassword(accessToken, oldPasswordMd5, passwordMd5, new RPC.Callback() {
			@Override
			public void onSuccess(JSONObject res, Header[] headers) {
				try {
					if(res.has("error")) {
						cb.onFailed(res.getString("error"));
						return;
					}
					cb.onSuccess(res.toString());
				} catch (JSONException e) {
					e.printStackTrace();
					cb.onFailed("json_error");
				}
			}
			@Override
			public void onFailure(int statusCode, String content) {
				Log.e(LOG_TAG, "Logout Failed");
				cb.onFailed(content);
			}
		});
	}
	
	/**
	 * Starts a phone-based reset with no hashing or signing. The verify value and new password go
	 * in a separate call to confirmChangePasswordByPhone.
	 */
	public static void changePasswordByPhone(final String phoneNumber, final InnerCallback cb) {
		
		WebAPI.changePasswordByPhone(phoneNumber, new RPC.Callback() {
			@Override
			public void onSuccess(JSONObject res, Header[] headers) {
				try {
					if(res.has("error")) {
						cb.onFailed(res.getString("error"));
						return;
					}
					cb.onSuccess(res.toString());
				} catch (JSONException e) {
					e.printStackTrace();
					cb.onFailed("json_error");
				}
			}
			@Override
			public void onFailure(int statusCode, String content) {
				Log.e(LOG_TAG, "Logout Failed");
				cb.onFailed(content);
			}
		});
	}
	
	/**
	 * Email counterpart of changePasswordByPhone, completed by confirmChangePasswordByEmail.
	 */
	public static void changePasswordByEmail(final String email, final InnerCallback cb) {
		WebAPI.changePasswordByEmail(email, new RPC.Callback() {
			@Override
			public void onSuccess(JSONObject res, Header[] headers) {
				try {
					if(res.has("error")) {
						cb.onFailed(res.getString("error"));
						return;
					}
					cb.onSuccess(res.toString());
				} catch (JSONException e) {
					e.printStackTrace();
					cb.onFailed("json_error");
				}
			}
			@Override
			public void onFailure(int statusCode, String content) {
				Log.e(LOG_TAG, "Logout Failed");
				cb.onFailed(content);
			}
		});
	}
	
	public static void confirmChangePasswordByPhone(final String phoneNumber, final String newPassword, final String verify, final InnerCallback cb) {
		Log.d(LOG_TAG, "new psw set");
		// Only the hash of the new password is sent, together with the phone number and verify
		// value.
		final String passwordMd5 = CommonUtils.instance().md5(newPassword);
		
		WebAPI.confirmChangePasswordByPhone(phoneNumber, passwordMd5, verify, new RPC.Callback() {
			@Override
			public void onSuccess(JSONObject res, Header[] headers) {
				try {
					if(res.has("error")) {
						cb.onFailed(res.getString("error"));
						return;
					}
					cb.onSuccess(res.toString());
				} catch (JSONException e) {
					e.printStackTrace();
					cb.onFailed("json_error");
				}
			}
			@Override
			public void onFailure(int statusCode, String content) {
				Log.e(LOG_TAG, "Logout Failed");
				cb.onFailed(content);
			}
		});
	}
	
	public static void confirmChangePasswordByEmail(final String email, final String newPassword, final String verify, final InnerCallback cb) {
		Log.d(LOG_TAG, "new psw set");
		// Same confirm step as the phone version, keyed by email.
		final String passwordMd5 = CommonUtils.instance().md5(newPassword);
		
		WebAPI.confirmChangePasswordByEmail(email, passwordMd5, verify, new RPC.Callback() {
			@Override
			public void onSuccess(JSONObject res, Header[] headers) {
				try {
					if(res.has("error")) {
						cb.onFailed(res.getString("error"));
						return;
					}
					cb.onSuccess(res.toString());
				} catch (JSONException e) {
					e.printStackTrace();
					cb.onFailed("json_error");
				}
			}
			@Override
			public void onFailure(int statusCode, String content) {
				Log.e(LOG_TAG, "Logout Failed");
				cb.onFailed(content);
			}
		});
	}
	
	/**
	 * The reply is mapped to a flag: "1" when it has an "ok" key, "0" otherwise. A reply with
	 * neither "error" nor "ok" therefore still counts as success, with "0".
	 */
	public static void checkIdentity(final String accessToken, final InnerCallback cb) {
		WebAPI.checkIdentity(accessToken, new RPC.Callback() {
			@Override
			public void onSuccess(JSONObject res, Header[] headers) {
				try {
					if(res.has("error")) {
						cb.onFailed(res.getString("error"));
						return;
					}
					if(res.has("ok")) {
						cb.onSuccess("1");
					}else {
						cb.onSuccess("0");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					cb.onFailed("json_error");
				}
			}
			@Override
			public void onFailure(int statusCode, String content) {
				Log.e(LOG_TAG, "Logout Failed");
				cb.onFailed(content);
			}
		});
	}
	
	/**
	 * Sends the true name and identity card number with the token. The outcome uses the same
	 * "1"/"0" mapping as checkIdentity.
	 */
	public static void bindIdentity(final String accessToken, final String trueName, final String identityCard, final InnerCallback cb) {
		WebAPI.bindIdentity(accessToken, trueName, identityCard, new RPC.Callback() {
			@Override
			public void onSuccess(JSONObject res, Header[] headers) {
				try {
					if(res.has("error")) {
						cb.onFailed(res.getString("error"));
						return;
					}
					if(res.has("ok")) {
						cb.onSuccess("1");
					}else {
						cb.onSuccess("0");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					cb.onFailed("json_error");
				}
			}
			@Override
			public void onFailure(int statusCode, String content) {
				Log.e(LOG_TAG, "Logout Failed");
				cb.onFailed(content);
			}
		});
	}
	
	public static void checkEmail(final String accessToken, final InnerCallback cb) {
		WebAPI.checkEmail(accessToken, new RPC.Callback() {
			@Override
			public void onSuccess(JSONObject res, Header[] headers) {
				try {
					if(res.has("error")) {
						cb.onFailed(res.getString("error"));
						return;
					}
					if(res.has("ok")) {
						cb.onSuccess("1");
					}else {
						cb.onSuccess("0");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					cb.onFailed("json_error");
				}
			}
			@Override
			public void onFailure(int statusCode, String content) {
				Log.e(LOG_TAG, "Logout Failed");
				cb.onFailed(content);
			}
		});
	}
	
	/**
	 * Uses the same "1"/"0" flag mapping as checkEmail instead of returning the reply.
	 */
	public static void bindEmail(final String accessToken, final String email, final InnerCallback cb) {
		WebAPI.bindEmail(accessToken, email, new RPC.Callback() {
			@Override
			public void onSuccess(JSONObject res, Header[] headers) {
				try {
					if(res.has("error")) {
						cb.onFailed(res.getString("error"));
						return;
					}
					if(res.has("ok")) {
						cb.onSuccess("1");			
					}else {
						cb.onSuccess("0");			
					}
				} catch (JSONException e) {
					e.printStackTrace();
					cb.onFailed("json_error");
				}
			}
			@Override
			public void onFailure(int statusCode, String content) {
				Log.e(LOG_TAG, "Logout Failed");
				cb.onFailed(content);
			}
		});
	}
	
	public static void checkPhone(final String accessToken, final InnerCallback cb) {
		WebAPI.checkPhone(accessToken, new RPC.Callback() {
			@Override
			public void onSuccess(JSONObject res, Header[] headers) {
				try {
					if(res.has("error")) {
						cb.onFailed(res.getString("error"));
						return;
					}
					if(res.has("ok")) {
						cb.onSuccess("1");						
					}else {
						cb.onSuccess("0");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					cb.onFailed("json_error");
				}
			}
			@Override
			public void onFailure(int statusCode, String content) {
				Log.e(LOG_TAG, "Logout Failed");
				cb.onFailed(content);
			}
		});
	}
	
	/**
	 * Unlike bindEmail, this passes the full reply JSON rather than a flag.
	 */
	public static void bindPhone(final String accessToken, final String phone, final InnerCallback cb) {
		WebAPI.bindPhone(accessToken, phone, new RPC.Callback() {
			@Override
			public void onSuccess(JSONObject res, Header[] headers) {
				try {
					if(res.has("error")) {
						cb.onFailed(res.getString("error"));
						return;
					}else {
						cb.onSuccess(res.toString());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					cb.onFailed("json_error");
				}
			}
			@Override
			public void onFailure(int statusCode, String content) {
				Log.e(LOG_TAG, "Logout Failed");
				cb.onFailed(content);
			}
		});
	}
	
	/**
	 * Same reply handling as bindPhone: any reply without "error" is passed on whole.
	 */
	public static void activePhone(final String accessToken, final String phone, final InnerCallback cb) {
		WebAPI.activePhone(accessToken, phone, new RPC.Callback() {
			@Override
			public void onSuccess(JSONObject res, Header[] headers) {
				try {
					if(res.has("error")) {
						cb.onFailed(res.getString("error"));
						return;
					}else {
						cb.onSuccess(res.toString());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					cb.onFailed("json_error");
				}
			}
			@Override
			public void onFailure(int statusCode, String content) {
				Log.e(LOG_TAG, "Logout Failed");
				cb.onFailed(content);
			}
		});
	}
	
	/**
	 * Each instance runs one POST on a background thread, taking the URL in params[0] and the body
	 * in params[1]. The result flows from doInBackground to onPostExecute to mRes.result. An
	 * AsyncTask instance can be executed only once, so each request needs a new task.
	 */
	static class JuHeAcyncTask extends AsyncTask<String, Integer, String>
	{

    	/**
    	 * Receives the reply text, or null on any failure, on the UI thread. It must be non-null
    	 * when the task finishes.
    	 */
    	private JuHeWebResult mRes;
    	private boolean bShowLoading;

    	public JuHeAcyncTask(boolean bShow, JuHeWebResult res) {
    		mRes = res;
    		bShowLoading = bShow;
    	}

    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    	}

    	// params[0]: url, params[1]: POST body
    	@Override
    	protected String doInBackground(String... params) {
    		
    		// The body and the reply may hold passwords and tokens, so neither is logged
    		Log.d(LOG_TAG, "doInBackground >>>>>>>>>>>>>>>>>>  url = " + (params[0].length() >= 21 ? params[0].substring(21) : params[0]));
    		
    		HttpURLConnection urlConnection = null;
					try {
						
						// trim removes surrounding whitespace before parsing, so a padded URL
						// string still works.
						URL url = new URL(params[0].trim());
						
						urlConnection = (HttpURLConnection) url.openConnection();
						
						urlConnection.setRequestMethod("POST");
						urlConnection.setDoInput(true);
						urlConnection.setDoOutput(true);
						
						// writeBytes writes only the low byte of each char, so the body must be
						// plain ASCII, for example already URL-encoded. Other characters would be
						// altered on the wire.
						DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
						wr.writeBytes(params[1]);
						wr.flush();
						wr.close();
						
						// Only HTTP 200 reads a body. Any other status falls through to the final
						// return null, as do malformed URLs and I/O errors.
						if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
							
							InputStream inputStream = urlConnection.getInputStream();

							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							byte[] buffer = new byte[1024];
							// Copies the stream in 1 KB chunks until read returns -1 at end of
							// stream.
							for (int len = -1; (len = inputStream.read(buffer)) != -1;) {
								baos.write(buffer, 0, len);
							}
							inputStream.close();
							baos.close();
							// Decodes with the platform default charset, which is UTF-8 on
							// Android.
							String result = new String(baos.toByteArray());
							
							Log.d(LOG_TAG, "result length = " + result.length());

							return result;
						}

					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						// The finally block runs on every path, including the early return of the
						// result, so the connection is always released.
						if(urlConnection != null) {
							urlConnection.disconnect();
						}
					}
    		
			return null;
    	}

    	@Override
    	protected void onPostExecute(String result) {
    		super.onPostExecute(result);

    		Log.d(LOG_TAG, "onPostExecute >>>>>>>>>>>>>>>>>");
    		
    		// result may be null here, so the receiver must handle null as failure.
    		mRes.result(result);
    	}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			Log.d(LOG_TAG, "onProgressUpdate >>>>>>>>>>>>>>>>>>");
		}
	}
	
}
