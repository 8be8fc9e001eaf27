/*
 * Raised by TabInfo.load on an out-of-range value or a truncated buffer; it carries a fixed
 * message.
 */
package jp.fenroto.evenhead.tnmnt.excep;

public class FileErrException extends ControlException
{
	public FileErrException()
	{
		super("は異常です。");
	}
}
