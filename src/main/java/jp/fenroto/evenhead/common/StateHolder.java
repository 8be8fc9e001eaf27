package jp.fenroto.evenhead.common;

import java.io.Serializable;

/**
 * 進捗状態の保持先.
 * 状態番号で守られ、現在の番号でない呼び出しは無視されるか既定値を返す.
 */
public interface StateHolder
{
	/** 全ての状態をクリア（状態番号は0に戻る） */
	public void clearStateAll();
	/** 状態番号を進めてフラグをクリアし、新しい状態番号を返す */
	public int clearState();
	/** 結果を設定 */
	public void setMessage(int state, int arg1, int arg2, Serializable obj);
	/** キャンセルを設定 */
	public void cancel(int state);
	/** エラーを設定 */
	public void setErrorMessage(int state, String msg);
	/** 結果があるか */
	public boolean hasMessage(int state);
	/** 結果の引数1 */
	public int getArg1(int state);
	/** 結果の引数2 */
	public int getArg2(int state);
	/** 結果のオブジェクト */
	public Serializable getObj(int state);
	/** キャンセルされたか */
	public boolean isCanceled(int state);
	/** エラーか */
	public boolean isError(int state);
	/** エラーメッセージ */
	public String getErrorMessage(int state);
}
