/*
 * Holds a plain list of tab names and serves them to an adapter-backed view, notifying after each
 * clear, add, rename or remove so the view redraws. The closed view uses the platform's simple
 * spinner item layout and the dropdown uses the app's own layout. Both go through
 * createViewFromResource, which needs a layout whose root is a TextView.
 */
package jp.fenroto.evenhead.tnmnt.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.fenroto.evenhead.tnmnt.R;

/**
 * タブ表示の名前を表示するアダプタ
 *
 * 【ユースケース】
 * ・タブ名を表示する
 */
class TabAdapter extends BaseAdapter
{
	private final Context				m_context;
	private final ArrayList<String>		m_list = new ArrayList<>();

	/**
	 * コンストラクタ
	 *
	 * @param context コンテキスト
	 */
	TabAdapter(Context context)
	{
		m_context = context;
	}

	/**
	 * アイテムクリア
	 */
	public void clear()
	{
		m_list.clear();
		notifyDataSetChanged();
	}

	/**
	 * アイテムの追加
	 *
	 * @param data データ
	 */
	public void add(String data)
	{
		m_list.add(data);
		notifyDataSetChanged();
	}

	/**
	 * アイテムの名前を変更
	 *
	 * @param index インデックス
	 * @param name 名前
	 */
	void setName(int index, String name)
	{
		// ArrayList.set throws IndexOutOfBoundsException for an index outside 0 to getCount() - 1;
		// remove does the same.
		m_list.set(index, name);
		notifyDataSetChanged();
	}

	/**
	 * アイテムの削除
	 * @param index インデックス
	 */
	void remove(int index)
	{
		m_list.remove(index);
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position)
	{
		// Every item has id 0, so ids cannot tell items apart; positions are the only key.
		return 0;
	}

	@Override
	public Object getItem(int position)
	{
		return m_list.get(position);
	}

	@Override
	public int getCount()
	{
		return m_list.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return createViewFromResource(position, convertView, parent, android.R.layout.simple_spinner_item);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return createViewFromResource(position, convertView, parent, R.layout.simple_spinner_dropdown_item);
	}

	/**
	 * リソースからビュー作成
	 *
	 * @param position 表示番号
	 * @param convertView ビュー
	 * @param parent 親のビュー
	 * @param resource リソースID（ただし下記のIDのみ対応）
	 * <ul>
	 *     <li>android.R.layout.simple_spinner_item</li>
	 *     <li>R.layout.simple_spinner_dropdown_item</li>
	 * </ul>
	 * @return ビュー作成
	 */
	private	View	createViewFromResource(int position, View convertView, ViewGroup parent, int resource)
	{
		View v = convertView;
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The parent is given so its layout params apply, but attachToRoot is false because
			// the caller adds the view itself.
			v = inflater.inflate(resource, parent, false);
		}
		String text = (String)getItem(position);
		((TextView) v).setText(text);
		return v;
	}
}
