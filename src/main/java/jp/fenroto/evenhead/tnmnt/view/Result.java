/*
 * Three result states, NONE and two stage-win values, with no fields or behavior.
 */
package jp.fenroto.evenhead.tnmnt.view;

enum Result {
    NONE,
    UP_STAGE_WIN,
    DOWN_STAGE_WIN;
}
