/*
 * ControlException subclass with a fixed Japanese message that takes no arguments.
 */
package jp.fenroto.evenhead.tnmnt.excep;

public class DataKindErrException extends ControlException
{
	public DataKindErrException()
	{
		super("はトーナメント表のファイルではありません。");
	}
}
