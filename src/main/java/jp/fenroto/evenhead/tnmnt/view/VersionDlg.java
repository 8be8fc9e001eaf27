package jp.fenroto.evenhead.tnmnt.view;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import jp.fenroto.evenhead.tnmnt.R;

/**
 * バージョン情報ダイアログ
 *
 * Dialog ----------------------------------------------------
 *
 * +- バージョン情報 -------------------------------+
 * | アプリ名 Ver.バージョン                        |
 * | Copyright                                      |
 * | マニュアル  プライバシーポリシー               |
 * |                                       ( OK )   |
 * +------------------------------------------------+
 *
 */
public class VersionDlg extends Dialog {

    /** 一度クリック済? */
    private boolean m_is_clicked = false;


    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    VersionDlg(final Context context) {
        super(context);

        // The layout must be set before the findViewById calls below, which would return null
        // without it.
        setContentView(R.layout.version);
        setTitle("バージョン情報");

        // Initialize
        TextView txt_appname   = (TextView)findViewById(R.id.txt_ver_appname);
        TextView txt_copyright = (TextView)findViewById(R.id.txt_ver_copyright);
        TextView txt_manual    = (TextView)findViewById(R.id.txt_ver_manual);
        TextView txt_policy    = (TextView)findViewById(R.id.txt_ver_policy);
        Button   btn_ok        = (Button)findViewById(R.id.btn_ver_ok);
        txt_appname.setText(getAppName());
        txt_copyright.setText(getCopyright());
        txt_manual.setLinksClickable(true);
        txt_manual.setText(fromHtml("<a href=\"http://docs.example/manual/tnmnt.htm\">マニュアル</a>"));
        // LinkMovementMethod makes the anchor spans respond to taps; without it the link text only
        // displays.
        txt_manual.setMovementMethod(LinkMovementMethod.getInstance());
        txt_policy.setLinksClickable(true);
        txt_policy.setText(fromHtml("<a href=\"http://docs.example/manual/tnmnt/policy.htm\">プライバシーポリシー</a>"));
        txt_policy.setMovementMethod(LinkMovementMethod.getInstance());
        btn_ok.setOnClickListener(new OnOk());

        // Update
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }


    //region LifeCycle

    /**
     * BackKey押下
     */
    @Override
    public void onBackPressed() {
        // 一回だけ有効
        if (m_is_clicked) {
            return;
        }

        // The flag is set before super.onBackPressed, so a second back press that arrives before
        // the dialog is gone does nothing.
        m_is_clicked = true;
        super.onBackPressed();
    }

    /**
     * 状態保存
     * @return Bundle
     */
    @Override
    public Bundle onSaveInstanceState() {
        // Saving the flag lets a dialog recreated from this Bundle keep the one-click rule after a
        // configuration change.
        Bundle bundle = super.onSaveInstanceState();

        // *field*
        bundle.putBoolean(KEY_IS_CLICKED, m_is_clicked);

        return bundle;
    }

    /**
     * 状態復帰
     * @param savedInstanceState 状態保存Bundle
     */
    @Override
    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // *field*
        m_is_clicked = savedInstanceState.getBoolean(KEY_IS_CLICKED);
    }

    //endregion


    //region private - バージョン情報初期化

    /**
     * アプリ名の取得
     * @return アプリ名
     */
    private String getAppName() {
        Context context = getContext();
        String app_name = context.getString(R.string.app_name) + " Ver.";
        PackageManager pkm = context.getPackageManager();

        try {
            // If the package lookup fails, the exception is swallowed and the name ends in " Ver."
            // with no version number.
            app_name += pkm.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            // 無視
        }

        return app_name;
    }

    /**
     * Copyrightの取得
     * @return Copyright
     */
    private String getCopyright() {
        return "Copyright (C) 2024-2025 Sample Author";
    }

    /**
     * Html.fromHtml呼び出し
     * @param source 文字列
     * @return Spanned
     */
    @SuppressWarnings("deprecation")
    private Spanned fromHtml(final String source) {
        // Wraps the one-argument Html.fromHtml, deprecated on newer API levels, so the warning is
        // suppressed in one place.
        return Html.fromHtml(source);
    }

    //endregion


    //region Key

    private static final String KEY_IS_CLICKED = "is clicked";

    //endregion


    //region Class

    /**
     * [OK]
     */
    private class OnOk implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            // 一回だけ有効
            if (m_is_clicked) {
                return;
            }

            m_is_clicked = true;
            // cancel() rather than dismiss() also notifies any cancel listener, which matches the
            // back path through super.onBackPressed.
            cancel();
        }
    }

    //endregion
}
