/*
 * Wraps a file: or content: Uri with the application context to open streams, check writability
 * and get a display name. It also supplies static Uri helpers. file: Uris go straight to java.io
 * on their path; content: Uris go through the ContentResolver or DocumentFile. For
 * storage-framework Uris the helpers compare document IDs taken from the path segments. As a
 * result, a tree Uri and its root document Uri count as one file, and nesting is read from '/'
 * inside the ID.
 */
package jp.fenroto.evenhead.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * ファイル（file: または content: の Uri）.
 * ストレージアクセスフレームワークの Uri を扱う共通処理も持つ.
 */
public class FileContract
{
	private static final String SCHEME_FILE = ContentResolver.SCHEME_FILE;

	private final Context m_context;
	private final Uri m_uri;

	private FileContract(Context context, Uri uri)
	{
		// Keeps the application context, so the object holds no activity.
		m_context = context.getApplicationContext();
		m_uri = uri;
	}

	public static FileContract getInstance(Context context, Uri uri)
	{
		return new FileContract(context, uri);
	}

	public Uri getUri()
	{
		return m_uri;
	}

	@Override
	public String toString()
	{
		return m_uri.toString();
	}

	@Override
	public boolean equals(Object obj)
	{
		// Follows the static equals, so the tree and document Uris of one root compare equal.
		return (obj instanceof FileContract) && equals(m_context, m_uri, ((FileContract) obj).m_uri);
	}

	/**
	 * 読込用に開く.
	 */
	public InputStream openInputStream() throws IOException
	{
		final InputStream is = isFile(m_uri)
				? new FileInputStream(m_uri.getPath())
				: m_context.getContentResolver().openInputStream(m_uri);
		// openInputStream may return null; that case throws the same exception a missing file
		// gives.
		if (is == null)
		{
			throw new FileNotFoundException(m_uri.toString());
		}
		return is;
	}

	/**
	 * 書込用に開く（既存の内容は切り詰める）.
	 */
	public OutputStream openOutputStream() throws IOException
	{
		final OutputStream os = isFile(m_uri)
				? new FileOutputStream(m_uri.getPath())
				: m_context.getContentResolver().openOutputStream(m_uri, "wt");
		if (os == null)
		{
			throw new FileNotFoundException(m_uri.toString());
		}
		return os;
	}

	/**
	 * 表示用のパス.
	 */
	public String getDisplayPath()
	{
		return getDisplayName(m_context, m_uri);
	}

	/**
	 * 上書き保存できるか.
	 */
	public boolean canWrite()
	{
		if (isFile(m_uri))
		{
			return new File(m_uri.getPath()).canWrite();
		}
		// fromSingleUri returns null before KitKat; that counts as not writable.
		final DocumentFile file = DocumentFile.fromSingleUri(m_context, m_uri);
		return file != null && file.canWrite();
	}

	//////////////////////////////////////////////////////////////////////////
	// 共通処理
	//////////////////////////////////////////////////////////////////////////

	/**
	 * child が parent の中（同じものを含む）にあるか.
	 */
	public static boolean isParent(Context context, Uri parent, Uri child)
	{
		// Mixed schemes never nest.
		if (isFile(parent) || isFile(child))
		{
			if (!isFile(parent) || !isFile(child) || parent.getPath() == null || child.getPath() == null)
			{
				return false;
			}
			String p = parent.getPath();
			// Strips trailing slashes. For example, parent /a/b/ becomes /a/b, so child /a/b/c
			// matches through the prefix /a/b/ while /a/bc does not.
			while (p.endsWith("/"))
			{
				p = p.substring(0, p.length() - 1);
			}
			return child.getPath().equals(p) || child.getPath().startsWith(p + "/");
		}
		if (!sameAuthority(parent, child))
		{
			return false;
		}
		final String parent_id = getDocumentId(parent);
		final String child_id = getDocumentId(child);
		// Document IDs nest by '/'; for example, root:Docs contains root:Docs/x.txt but not
		// root:Docs2.
		return child_id.equals(parent_id) || child_id.startsWith(parent_id + "/");
	}

	/**
	 * 同じファイルか（ツリーの Uri とその根のドキュメントの Uri も同じとする）.
	 */
	public static boolean equals(Context context, Uri a, Uri b)
	{
		if (a == null || b == null)
		{
			return false;
		}
		if (isFile(a) || isFile(b))
		{
			if (!isFile(a) || !isFile(b))
			{
				return false;
			}
			try
			{
				// Canonical paths resolve '.', '..' and symbolic links; for example, /a/./b equals
				// /a/b.
				return new File(a.getPath()).getCanonicalPath().equals(new File(b.getPath()).getCanonicalPath());
			}
			catch (IOException e)
			{
				// If canonicalization fails, falls back to exact Uri equality.
				return a.equals(b);
			}
		}
		return sameAuthority(a, b) && getDocumentId(a).equals(getDocumentId(b));
	}

	/**
	 * Uri から DocumentFile を作る（ツリー内のドキュメントはツリーの根からたどる）.
	 */
	public static DocumentFile buildDocumentFileFromUri(Context context, Uri uri)
	{
		if (isFile(uri))
		{
			return DocumentFile.fromFile(new File(uri.getPath()));
		}
		final List<String> seg = uri.getPathSegments();
		// A Uri like .../tree/X/document/Y is cut back to .../tree/X and walked down to Y, so the
		// result is tree-backed.
		if (seg.size() >= 2 && seg.get(0).equals("tree"))
		{
			final Uri tree = new Uri.Builder().scheme(uri.getScheme()).authority(uri.getAuthority())
					.appendPath("tree").appendPath(seg.get(1)).build();
			return buildDocumentFile(context, tree, uri);
		}
		return DocumentFile.fromSingleUri(context, uri);
	}

	/**
	 * 許可されたツリー grant の中の target を、ツリーの根から名前でたどって作る.
	 */
	public static DocumentFile buildDocumentFile(Context context, Uri grant, Uri target)
	{
		DocumentFile file = DocumentFile.fromTreeUri(context, grant);
		final String root_id = getDocumentId(grant);
		final String target_id = getDocumentId(target);
		// A target outside the tree, or the root itself, returns the root.
		if (file == null || !target_id.startsWith(root_id + "/"))
		{
			return file;
		}
		for (String name : target_id.substring(root_id.length() + 1).split("/"))
		{
			final DocumentFile child = file.findFile(name);
			if (child == null)
			{
				break;
			}
			file = child;
		}
		return file;
	}

	/**
	 * 表示名（file: はパス、content: は提供元の表示名、なければ Uri の最後の部分）.
	 */
	public static String getDisplayName(Context context, Uri uri)
	{
		if (isFile(uri))
		{
			return uri.getPath();
		}
		try
		{
			final Cursor cursor = context.getContentResolver().query(
					uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
			if (cursor != null)
			{
				try
				{
					// Column 0 is DISPLAY_NAME, the only projected column.
					if (cursor.moveToFirst() && cursor.getString(0) != null)
					{
						return cursor.getString(0);
					}
				}
				finally
				{
					// Closed in finally, so a failing read still releases the cursor.
					cursor.close();
				}
			}
		}
		catch (RuntimeException e)
		{
			// 表示名を返さない提供元
		}
		// Reached when the query returns nothing usable or throws.
		final String name = uri.getLastPathSegment();
		return (name == null) ? uri.toString() : name;
	}

	private static boolean isFile(Uri uri)
	{
		return SCHEME_FILE.equals(uri.getScheme());
	}

	private static boolean sameAuthority(Uri a, Uri b)
	{
		// Scheme and authority must both be non-null and equal.
		return a.getScheme() != null && a.getScheme().equals(b.getScheme())
				&& a.getAuthority() != null && a.getAuthority().equals(b.getAuthority());
	}

	/**
	 * ドキュメントID（…/tree/X/document/Y は Y、…/tree/X と …/document/X は X）.
	 */
	private static String getDocumentId(Uri uri)
	{
		final List<String> seg = uri.getPathSegments();
		if (seg.size() >= 4 && seg.get(0).equals("tree") && seg.get(2).equals("document"))
		{
			return seg.get(3);
		}
		if (seg.size() >= 2 && (seg.get(0).equals("tree") || seg.get(0).equals("document")))
		{
			return seg.get(1);
		}
		// Other Uris use their whole path, or the text "null" when there is none, so callers never
		// get null.
		return String.valueOf(uri.getPath());
	}
}
