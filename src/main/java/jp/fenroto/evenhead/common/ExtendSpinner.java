/*
 * Spinner that replaces the built-in popup with its own single-choice AlertDialog built from the
 * adapter's drop-down views. performClick asks the ClickCheckListener whether another dialog is
 * open and, if not, calls openDialog before showing. Every dismiss reports closeDialog to the
 * listener. A showing dialog can be saved to a Bundle, re-shown from it later, or dismissed
 * through closeDialog.
 */
package jp.fenroto.evenhead.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

/**
 * 選択肢を自前のダイアログで表示するスピナー.
 * ダイアログは保存・復元・解放でき、表示の可否は ClickCheckListener で確認する.
 */
public class ExtendSpinner extends Spinner
{
	/**
	 * ダイアログ表示の確認
	 */
	public interface ClickCheckListener
	{
		/** ダイアログを表示する際に呼ばれる */
		public void openDialog();
		/** 他のダイアログを表示中か */
		public boolean isDialogOpening();
		/** ダイアログの表示を終了した際に呼ばれる */
		public void closeDialog();
	}

	private static final String KEY_IS_SHOWING = "is showing";
	private static final String KEY_DIALOG = "dialog";

	private ClickCheckListener m_listener = null;
	private AlertDialog m_dialog = null;

	public ExtendSpinner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setClickCheckListener(ClickCheckListener listener)
	{
		m_listener = listener;
	}

	@Override
	public boolean performClick()
	{
		// Without a listener the dialog opens unconditionally.
		if (m_listener != null)
		{
			if (m_listener.isDialogOpening())
			{
				// Returning true claims the click even though nothing is shown.
				return true;
			}
			m_listener.openDialog();
		}
		showDialog(null);
		return true;
	}

	/**
	 * 自らが表示したダイアログの状態を保存（null は返さない）.
	 */
	public Bundle saveManagedDialogs()
	{
		final Bundle bundle = new Bundle();
		// Only a dialog still on screen is saved; restoring a bundle whose flag is false does
		// nothing.
		final boolean is_showing = m_dialog != null && m_dialog.isShowing();
		bundle.putBoolean(KEY_IS_SHOWING, is_showing);
		if (is_showing)
		{
			bundle.putBundle(KEY_DIALOG, m_dialog.onSaveInstanceState());
		}
		return bundle;
	}

	/**
	 * 保存したダイアログを復元（表示は親の表示後に行う）.
	 */
	public void restoreManagedDialogs(final Bundle bundle)
	{
		if (bundle == null || !bundle.getBoolean(KEY_IS_SHOWING))
		{
			return;
		}
		// Posting defers showDialog to the view's message queue. The adapter must be set by then,
		// or no dialog appears.
		post(new Runnable()
		{
			@Override
			public void run()
			{
				showDialog(bundle.getBundle(KEY_DIALOG));
			}
		});
	}

	/**
	 * 自らが表示したダイアログを解放.
	 */
	public void closeDialog()
	{
		if (m_dialog != null)
		{
			m_dialog.dismiss();
		}
	}

	private void showDialog(Bundle state)
	{
		final SpinnerAdapter adapter = getAdapter();
		// No adapter means nothing to list, so no dialog is built.
		if (adapter == null)
		{
			return;
		}
		m_dialog = new AlertDialog.Builder(getContext())
				.setSingleChoiceItems(new DropDownAdapter(adapter), getSelectedItemPosition(), new OnSelect())
				.create();
		m_dialog.setOnDismissListener(new OnDismiss());
		m_dialog.show();
		if (state != null)
		{
			m_dialog.onRestoreInstanceState(state);
		}
	}

	private class OnSelect implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// setSelection moves the spinner to the chosen item before the dialog closes.
			setSelection(which);
			dialog.dismiss();
		}
	}

	private class OnDismiss implements DialogInterface.OnDismissListener
	{
		@Override
		public void onDismiss(DialogInterface dialog)
		{
			// A dismiss from an older dialog must not clear the reference to a newer one.
			if (m_dialog == dialog)
			{
				m_dialog = null;
			}
			if (m_listener != null)
			{
				// Reported on every dismiss, whether by a choice, the back key or closeDialog.
				m_listener.closeDialog();
			}
		}
	}

	/**
	 * スピナーの選択肢をドロップダウン表示で並べるアダプタ.
	 */
	private static class DropDownAdapter extends BaseAdapter
	{
		private final SpinnerAdapter m_adapter;

		private DropDownAdapter(SpinnerAdapter adapter)
		{
			m_adapter = adapter;
		}
		@Override
		public int getCount()
		{
			return m_adapter.getCount();
		}
		@Override
		public Object getItem(int position)
		{
			return m_adapter.getItem(position);
		}
		@Override
		public long getItemId(int position)
		{
			return m_adapter.getItemId(position);
		}
		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			// getView returns the drop-down view, so dialog rows look like the spinner's drop-down
			// list.
			return m_adapter.getDropDownView(position, view, parent);
		}
	}
}
