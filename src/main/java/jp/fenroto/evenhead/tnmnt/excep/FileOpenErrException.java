/*
 * ControlException subclass with a fixed Japanese message that takes no arguments.
 */
package jp.fenroto.evenhead.tnmnt.excep;

public class FileOpenErrException extends ControlException
{
	public FileOpenErrException()
	{
		super("は開けません。");
	}
}
