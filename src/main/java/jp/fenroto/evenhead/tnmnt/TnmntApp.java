/*
 * Android Application subclass that, at startup, builds one Holder from the application context
 * and a single DataMgr over it, which other code reaches through getData().
 */
package jp.fenroto.evenhead.tnmnt;

import android.app.Application;

import jp.fenroto.evenhead.tnmnt.data.DataMgr;
import jp.fenroto.evenhead.tnmnt.holder.Holder;

/** トーナメントアプリ */
public class TnmntApp extends Application {
    /** トーナメントデータ */
    private DataMgr m_data;

    @Override
    public void onCreate() {
        super.onCreate();
        Holder holder = new Holder(getApplicationContext());
        m_data = new DataMgr(holder);
    }

    /** トーナメントデータを取得
     * @return トーナメントデータ
     */
    public DataMgr getData() {
        return m_data;
    }
}
