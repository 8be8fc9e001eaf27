/*
 * Builds a message that embeds a required version given as an integer and shown as major.minor:
 * 150 becomes 1.50 and 205 becomes 2.05.
 */
package jp.fenroto.evenhead.tnmnt.excep;

import java.util.Locale;

public class VerErrException extends ControlException
{
	public VerErrException(int version)
	{
		super(getMessage(version));
	}
	private static String getMessage(int version)
	{
		return	"はこのプログラムでは読めません。\nプログラムバージョン"
				+ String.format(Locale.JAPAN, "%d.%02d", version / 100, version % 100)
				+ "以降を御使用ください。";
	}
}
