/*
 * Maps integer condition codes to new ColorInfKind objects for ColorInf. Fixed tournament
 * positions get their own classes. The numbered round codes share ColorInfLoseN and
 * ColorInfAdvanceN, whose round is computed from the code's distance to the round-7 code. Each
 * call builds a new object, but the kinds compare equal by class and round, so separate results
 * for one code are interchangeable.
 */
package jp.fenroto.evenhead.tnmnt.data.color_inf;

/**
 * 色付け条件ファクトリー.
 */
public class ColorInfFactory {
    public static final int WINNER = 1; // 選手データが決勝戦勝者ならtrue
    public static final int SEMI_WINNER = 2; // 選手データが準優勝ならtrue
    public static final int ADVANCE_FINAL = 3; // 選手データが決勝戦出場ならtrue
    public static final int LOSE_SEMI_FINAL = 4; // 選手データが準決勝戦敗退ならtrue
    public static final int ADVANCE_SEMI_FINAL = 5; // 選手データが準決勝戦出場ならtrue
    public static final int LOSE_QUATER_FINAL = 6; // 選手データが準々決勝戦敗退ならtrue
    public static final int ADVANCE_QUATER_FINAL = 7; // 選手データが準々決勝戦出場ならtrue
    public static final int LOSE_7_ROUND = 8; // 選手データが7回戦敗退ならtrue
    public static final int ADVANCE_7_ROUND = 9; // 選手データが7回戦出場ならtrue
    public static final int LOSE_6_ROUND = 10; // 選手データが6回戦敗退ならtrue
    public static final int ADVANCE_6_ROUND = 11; // 選手データが6回戦出場ならtrue
    public static final int LOSE_5_ROUND = 12; // 選手データが5回戦敗退ならtrue
    public static final int ADVANCE_5_ROUND = 13; // 選手データが5回戦出場ならtrue
    public static final int LOSE_4_ROUND = 14; // 選手データが4回戦敗退ならtrue
    public static final int ADVANCE_4_ROUND = 15; // 選手データが4回戦出場ならtrue
    public static final int LOSE_3_ROUND = 16; // 選手データが3回戦敗退ならtrue
    public static final int ADVANCE_3_ROUND = 17; // 選手データが3回戦出場ならtrue
    public static final int LOSE_2_ROUND = 18; // 選手データが2回戦敗退ならtrue
    public static final int ADVANCE_2_ROUND = 19; // 選手データが2回戦出場ならtrue
    public static final int LOSE_1_ROUND = 20; // 選手データが1回戦敗退ならtrue
    public static final int LOSE_FIRST = 21; // 選手データが試合時の相手に敗退したならtrue
    public static final int DEFAULT = 22; // デフォルト
    /**
     * One past the highest handled code. create has no case for it and returns null, as it does
     * for any other code outside 0 to 22.
     */
    public static final int NUM = 23;
    /**
     * Lowest code, although declared last.
     */
    public static final int LOSER = 0; // 選手データが試合敗退ならtrue

    public static ColorInfKind create(int kind) {
        ColorInfKind ret = null;
        switch (kind) {
        case LOSER: ret = new ColorInfLose(); break;
        case WINNER: ret = new ColorInfWinner(); break;
        case SEMI_WINNER: ret = new ColorInfSemiWinner(); break;
        case ADVANCE_FINAL: ret = new ColorInfAdvanceF(); break;
        case LOSE_SEMI_FINAL: ret = new ColorInfLoseSf(); break;
        case ADVANCE_SEMI_FINAL: ret = new ColorInfAdvanceSf(); break;
        case LOSE_QUATER_FINAL: ret = new ColorInfLoseQf(); break;
        case ADVANCE_QUATER_FINAL: ret = new ColorInfAdvanceQf(); break;
        case LOSE_7_ROUND: case LOSE_6_ROUND: case LOSE_5_ROUND: case LOSE_4_ROUND: case LOSE_3_ROUND:
        case LOSE_2_ROUND: case LOSE_1_ROUND: 
            // Lose codes step by two from 8, so 7-(kind-8)/2 gives the round: 8 yields 7, 14
            // yields 4, and 20 yields 1.
            ret = new ColorInfLoseN(7-(kind-LOSE_7_ROUND)/2); break;
        case ADVANCE_7_ROUND: case ADVANCE_6_ROUND: case ADVANCE_5_ROUND: case ADVANCE_4_ROUND: case ADVANCE_3_ROUND:
        case ADVANCE_2_ROUND: 
            // Advance codes use the same stepping from 9: 9 yields 7 and 19 yields 2; there is no
            // advance code for round 1.
            ret = new ColorInfAdvanceN(7-(kind-ADVANCE_7_ROUND)/2); break;
        case LOSE_FIRST: ret = new ColorInfLoseFirst(); break;
        case DEFAULT: ret = new ColorInfDef(); break;
        default:;
        }
        return ret;
    }

}
