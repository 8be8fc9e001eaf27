/*
 * Three outcome states: none, or the up team won, or the down team won.
 */
package jp.fenroto.evenhead.tnmnt.holder;

public enum Result
{
	NONE,
	UP_TEAM_WIN,
	DOWN_TEAM_WIN;
}
