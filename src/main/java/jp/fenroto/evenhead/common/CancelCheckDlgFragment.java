/*
 * Asks whether to discard edits with a Yes/No dialog and reports the answer through
 * CloseCancelDialog. The answer goes to the parent fragment, or to the activity when there is no
 * parent. Yes calls applyCancelDialog; No, and closing by the back key or an outside touch, call
 * cancelCancelDialog.
 */
package jp.fenroto.evenhead.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * 編集内容を破棄するかの確認.
 * 親フラグメントがあればそれに、なければアクティビティに結果を通知する.
 */
public class CancelCheckDlgFragment extends DialogFragment
{
	/**
	 * 確認の表示
	 */
	public interface ShowCancelCheckListener
	{
		public void show();
	}

	/**
	 * 確認の結果を受け取る
	 */
	public interface CloseCancelDialog
	{
		/** 「いいえ」が選択された時 */
		public void cancelCancelDialog();
		/** 「はい」が選択された時 */
		public void applyCancelDialog();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle saved)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("確認");
		builder.setMessage("編集内容を破棄しますか？");
		builder.setPositiveButton("はい", new OnYes());
		builder.setNegativeButton("いいえ", new OnNo());
		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		// Back key or an outside touch counts as No, so the receiver hears of every close except
		// Yes.
		getTarget().cancelCancelDialog();
	}

	public static void show(FragmentManager manager)
	{
		// The class's simple name is the fragment tag.
		new CancelCheckDlgFragment().show(manager, CancelCheckDlgFragment.class.getSimpleName());
	}

	private CloseCancelDialog getTarget()
	{
		final Fragment parent = getParentFragment();
		// The parent is preferred, so a dialog shown through a fragment's child manager reports to
		// that fragment. The cast fails at run time if the chosen host does not implement
		// CloseCancelDialog.
		return (CloseCancelDialog) ((parent != null) ? parent : getActivity());
	}

	private class OnYes implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			getTarget().applyCancelDialog();
		}
	}

	private class OnNo implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			getTarget().cancelCancelDialog();
		}
	}
}
