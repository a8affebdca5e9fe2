/*
 * Downloads shop information through KiccModule and stores it in the local SHOPINFO table. The
 * download button checks its three input fields and starts ShopDownAsync with them, while the test
 * button starts it with fixed values and sets testdown. The task runs the download off the main
 * thread and hands the pipe-separated reply to process_recv. On code "0", process_recv reads each
 * shop field back from KiccModule into the fields, and the row is inserted only once the user
 * confirms the result dialog, after which the screen closes.
 */
package kr.co.zendero.easycarda;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

import kicc.module.KiccModule;

import kr.co.zendero.common.Constants;
import kr.co.zendero.common.Util;
import kr.co.zendero.db.Dbhelper;

public class ShopDownActivity extends Activity {

    private EditText et_bizno, et_tid, et_tel;
    private RelativeLayout rl_root;
    private Button bt_shopdown, bt_close, bt_shoptestdown;

    private Util util;

    private String shopname = "";
    private String shoptid = "";
    private String shopbizno = "";
    private String shopaddr = "";
    private String shoptel = "";
    private String astel = "";
    private String shopowner = "";

    SharedPreferences pref;

    /**
     * Message 0 shows the timeout dialog; process_recv and onDestroy remove it so it cannot fire
     * after a reply or on a destroyed screen.
     */
    private UIHandler uiHandler = null;

    String KiccPath = Constants.KICC_PATH;

    /**
     * Changes only the success text in process_recv; it is set true only by the test button and
     * cleared once used.
     */
    boolean testdown = false;

    /**
     * Any result code other than "0", including the empty code from an empty reply, shows the
     * failure dialog with the message and leaves the screen open for another try.
     */
    private void process_recv(String result, String message) {

        // Clears the pending timeout and the spinner before either branch, so neither outlives the
        // reply.
        uiHandler.removeMessages(0);
        Progress.removeProgress(rl_root);

        if(!"0".equals(result)) {

            DialogWhite dwhite = new DialogWhite(this);
            dwhite.show();
            dwhite.setCancelable(false);
            dwhite.setDialogContents("가맹점 다운로드 실패\n\n" + message);
            dwhite.setPositiveButton("확인", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dwhite.dismiss();
                }
            });



        } else {

            String resultMsg;
            if(testdown) {
                testdown = false;
                resultMsg = "개발 및 테스트용도 외 사용으로 사고가 발생하지 않도록 주의바랍니다.";
            }
            else
                resultMsg = "가맹점 다운로드 성공";

            // Each field is read back by its own key. getShopDataKiccModuleFormat returns "" when
            // the module's status or echoed key does not match, so such a field is saved empty.
            // They are filled here, before the dialog, so the confirm listener below inserts this
            // reply's values.
            shoptid = getShopDataKiccModuleFormat("1200" , KiccModule.KiccGetShopInfo("1200", KiccPath));
            shopbizno = getShopDataKiccModuleFormat("1300" , KiccModule.KiccGetShopInfo("1300", KiccPath));
            shopname = getShopDataKiccModuleFormat("1301" , KiccModule.KiccGetShopInfo("1301", KiccPath));
            shopaddr = getShopDataKiccModuleFormat("1302" , KiccModule.KiccGetShopInfo("1302", KiccPath));
            shopowner = getShopDataKiccModuleFormat("1303" , KiccModule.KiccGetShopInfo("1303", KiccPath));
            shoptel = getShopDataKiccModuleFormat("1304" , KiccModule.KiccGetShopInfo("1304", KiccPath));
            astel = getShopDataKiccModuleFormat("3304" , KiccModule.KiccGetShopInfo("3304", KiccPath));

            DialogWhite dwhite = new DialogWhite(this);
            dwhite.show();
            dwhite.setCancelable(false);
            dwhite.setDialogContents(resultMsg);
            dwhite.setPositiveButton("확인", new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The database is closed and the screen finished whether or not the insert
                    // succeeded.
                    Dbhelper dbhelper = new Dbhelper(getApplicationContext());
                    SQLiteDatabase db = dbhelper.getWritableDatabase();

                    try {
                        // With no column list, the seven values bind in SHOPINFO's column order,
                        // so this sequence must match that order.
                        db.execSQL("INSERT INTO SHOPINFO VALUES(?,?,?,?,?,?,?)", new Object[]{
                                shoptid,
                                shopname,
                                shopbizno,
                                shopaddr,
                                shoptel,
                                shopowner,
                                astel});
                    }
                    catch (Exception e) {
                        //저장 실패 시 무시
                    }

                    db.close();
                    dbhelper.close();

                    dwhite.dismiss();
                    finish();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dims whatever is behind this window, keeps the display on during a download and hides
        // the system bars; onResume reapplies the bar flags.
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.5f;
        getWindow().setAttributes(lpWindow);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        int newUiOptions = getWindow().getDecorView().getSystemUiVisibility();
        newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
        setContentView(R.layout.activity_shopinfo);

        et_bizno = findViewById(R.id.et_shopdown_bizno);
        et_tid = findViewById(R.id.et_shopdown_tid);
        et_tel = findViewById(R.id.et_shopdown_tel);


        // The same "kicc" file UsbSettingActivity writes; here only the "IP" entry is read, by the
        // download task.
        pref = getSharedPreferences("kicc", MODE_PRIVATE);

        util = new Util();

        uiHandler = new ShopDownActivity.UIHandler(this);

        rl_root = findViewById(R.id.rl_shopdown_root);

        bt_close = findViewById(R.id.bt_shopdown_close);
        bt_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        bt_shoptestdown = findViewById(R.id.bt_shopdown_testdown);
        bt_shoptestdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Progress.showProgress(ShopDownActivity.this, rl_root, "가맹점 다운로드 중입니다");

                // Set before the task starts because process_recv, run later on the main thread,
                // picks the success text from it.
                testdown = true;

                ShopDownAsync shopDownAsync = new ShopDownAsync();
                shopDownAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "1168119948", "0788888", "0216001234");
            }
        });


        bt_shopdown = findViewById(R.id.bt_shopdown_down);
        bt_shopdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three fields must be non-empty; otherwise a prompt is shown and no download
                // starts.
                if (et_bizno.getText().toString().isEmpty() || et_tid.getText().toString().isEmpty() || et_tel.getText().toString().isEmpty()) {
                    DialogWhite dwhite = new DialogWhite(ShopDownActivity.this);
                    dwhite.show();
                    dwhite.setCancelable(false);
                    dwhite.setDialogContents("단말기 정보를 모두 입력해주세요.");
                    dwhite.setPositiveButton("확인", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dwhite.dismiss();
                        }
                    });
                }
                else {

                    Progress.showProgress(ShopDownActivity.this, rl_root, "가맹점 다운로드 중입니다");
                    // Cleared so a success here shows the normal text even if an earlier test
                    // download failed, since the failure branch leaves the flag set.
                    testdown = false;
                        ShopDownAsync shopDownAsync = new ShopDownAsync();
                        shopDownAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, et_bizno.getText().toString(), et_tid.getText().toString(), et_tel.getText().toString());
                }
            }
        });

        testdown = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        int newUiOptions = getWindow().getDecorView().getSystemUiVisibility();
        newUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        uiHandler.removeMessages(0);
    }

    class UIHandler extends Handler {

        private final WeakReference<ShopDownActivity> mActivity;

        public UIHandler(ShopDownActivity act) {
            mActivity = new WeakReference<ShopDownActivity>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                DialogWhite dwhite = new DialogWhite(ShopDownActivity.this);
                dwhite.show();
                dwhite.setCancelable(false);
                dwhite.setDialogContents("가맹점 다운로드 타임아웃");
                dwhite.setPositiveButton("확인", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dwhite.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Extracts the value from a reply shaped status|key|value, decoded as EUC-KR, or with the
     * platform default charset if that encoding is unavailable. Example: key "1301" with
     * "0|1301|ABC" gives "ABC"; "1|1301|ABC", "0|1300|ABC" and "0|1301" give "", as do null or
     * empty data or key.
     */
    private String getShopDataKiccModuleFormat(String key, byte[] data) {

        String ret = "";
        String data_str = "";

        if(data == null || data.length == 0 || key == null || key.length() == 0) {
            return ret;
        }

        try {
            data_str = new String(data, "EUC-KR");
        } catch (UnsupportedEncodingException e) {
            data_str = new String(data);
        }

        String parts[] = data_str.split("\\|");

        //충분한 파라메터들이 있는지 확인한다.
        if(parts.length < 3) {
            return ret;
        }

        if("0".equals(parts[0]) && key.equals(parts[1])) {
            ret = parts[2];
        }

        return ret;
    }

    public class ShopDownAsync extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... arg0) {

            String result = "";

            try {
                // The arguments are, in order, the et_bizno, et_tid and et_tel values; the server
                // IP comes from preferences with a built-in default. The reply is decoded as
                // EUC-KR and trimmed, and stays "" if decoding fails.
                result = new String(KiccModule.KiccDownShopInfo(arg0[0], "", arg0[1], "1000", arg0[2], pref.getString("IP", "203.0.113.21"), 4110, KiccPath),"EUC-KR").trim();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The screen was left (back) while the download ran: there is nothing to show it on.
            if (isFinishing()) return;

            // A reply "0|done" calls process_recv("0", "done"). A reply without a separator passes
            // an empty message, and an empty reply splits into one empty part and is handled as a
            // failure.
            String[] parts = result.split("\\|");

            if(parts.length > 0) {
                if(parts.length > 1)
                process_recv(parts[0], parts[1]);
                else
                    process_recv(parts[0], "");
            }
        }
    }
}
