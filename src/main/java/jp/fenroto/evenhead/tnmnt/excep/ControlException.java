/*
 * Checked exception base; only its subclasses supply the message text.
 */
package jp.fenroto.evenhead.tnmnt.excep;

public class ControlException extends Exception
{
	/**
	 * Package-private, so only classes in this package can construct it.
	 */
	ControlException(String mes)
	{
		super(mes);
	}
}
