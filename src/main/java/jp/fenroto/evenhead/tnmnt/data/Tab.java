/*
 * Represents one tournament bracket tab whose settings live in the Holder under the tab id, with a
 * few values cached here. Teams form a linked chain that starts at m_start and continues through
 * getNextTeam, and matches are reached by following getNextStage from each team. Most walks use a
 * per-round flag array. A match is handled only when its second input arrives, so each match is
 * seen once, top to bottom, and rounds must be numbered 1 to 10. Lot drawing collects
 * place-to-group pairs through setLotPlace and setLotGroup, and setLotResult then rewires the
 * bracket and the team chain from those pairs.
 */
package jp.fenroto.evenhead.tnmnt.data;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;

import jp.fenroto.evenhead.common.FileUtil;
import jp.fenroto.evenhead.common.RgbColor;
import jp.fenroto.evenhead.tnmnt.data.color_inf.ColorInf;
import jp.fenroto.evenhead.tnmnt.data.color_inf.ColorInfFactory;
import jp.fenroto.evenhead.tnmnt.holder.Holder;

/**
 * タブクラス.
 */
public class Tab {

	private final Holder m_holder;
	private final int m_id;
	/**
	 * First team of the team chain; every walk starts here, and setNextTeam and setLotResult
	 * replace it when the head changes.
	 */
	private Stage m_start = null;
	/**
	 * Bit set of lot rounds: bit (round - 2) marks a round, so round 2 is bit 0 and round 1 has no
	 * bit.
	 */
	private byte m_lot_flag;
	private ArrayList<ColorInf> m_default_team_color;
	/**
	 * These widths are kept in 16-pixel units; setWidth and the getters convert them to and from
	 * pixels.
	 */
	private int m_team_name_width;
	private int m_round1_stage_width;
	private int m_stage_width;
	/**
	 * A lot group or place entered before its partner; 0 means nothing is pending.
	 */
	private int m_lot_group;
	private int m_lot_place;
	/**
	 * Completed lot pairs, lot place to lot group, kept in ascending place order by the TreeMap.
	 */
	private TreeMap<Integer, Integer> m_lot_info = new TreeMap<>();

	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Tab))
			return false;
		// Equality uses only the tab id.
		return m_id == ((Tab)obj).m_id;
	}

	/**
	 * Loads an existing tab: all state is read back from the holder by tab id.
	 */
	public Tab(Holder holder, int tab_id) {
		m_holder = holder;
		m_id = tab_id;
		m_start = m_holder.getStage(this);
		m_lot_flag = m_holder.getLotFlag(tab_id);
		m_default_team_color = m_holder.getDefaultTeamColor(tab_id);
		m_team_name_width = m_holder.getTeamNameWidth(tab_id);
		m_round1_stage_width = m_holder.getRound1StageWidth(tab_id);
		m_stage_width = m_holder.getStageWidth(tab_id);
		m_lot_group = m_holder.getLotGroup(tab_id);
		m_lot_place = m_holder.getLotPlace(tab_id);
		m_lot_info = m_holder.getLotResultList(tab_id);
	}

	/**
	 * Creates a new tab. The teams and their bracket are added first, and the tab is registered
	 * only afterwards, because addTab needs the id of the final stage.
	 */
	public Tab(Holder holder, int team_num, String tab_name, RgbColor default_color) {
		m_holder = holder;
		// m_start and m_id are still unset here, so addTeam hands the holder a null start stage.
		Stage first_stage = addTeam(team_num, default_color);
		m_start = first_stage;
		Stage before_stage = first_stage;
		Stage stage;
		// Follow next stages from the first team to the last stage, which is the final match.
		while ((stage = before_stage.getNextStage()) != null)
			before_stage = stage;
		m_id = m_holder.addTab(tab_name, before_stage.getId());
		m_lot_group = 0;
		m_lot_place = 0;
	}

	/**
	 * Writes the tab for the given file version. Fields introduced after that version are left
	 * out, so the order and the version thresholds here define the layout.
	 */
	void save(DataOutputStream os, ArrayList<Tab> tabs, int version) throws IOException {
		if (version >= 130)
			FileUtil.writeString(os, m_holder.getTabName(m_id), 1);
		FileUtil.writeString(os, m_holder.getTitle(m_id), 1);
		if (version >= 140)
			m_holder.getTitleColor(m_id).save(os, version);
		if (version >= 110)
			switch (m_holder.getDispMode(m_id)) {
				case HORZ_ONE_SIDE:
					os.write(0);
					break;
				case HORZ_BOTH_SIDE:
					os.write(1);
					break;
				case VERT_ONE_SIDE:
					os.write(2);
					break;
				case VERT_BOTH_SIDE:
					os.write(3);
					break;
				default:
					break;
			}
		if (version >= 140) {
			m_holder.getBackColor(m_id).saveRgb(os);
			m_holder.getDefaultColor(m_id).saveRgb(os);
			m_holder.getPrintColor(m_id).saveRgb(os);
			m_holder.getWinColor(m_id).saveRgb(os);
		}
		if (version >= 110) {
			// Each team color rule is stored as the index of its kind among the kinds the
			// factory creates.
			ArrayList<Object> color_ids = new ArrayList<>();
			for (int i = 0;i < ColorInfFactory.NUM;i++)
				color_ids.add(ColorInfFactory.create(i));
			// The count and the kind indexes go through write, which keeps only the low eight bits
			// of each value.
			os.write(m_default_team_color.size());
			for (ColorInf color_inf : m_default_team_color) {
				// indexOf returns -1 for a kind not in the list, and that is written as the byte
				// 0xFF.
				os.write(color_ids.indexOf(color_inf.getKind()));
				color_inf.getColor().save(os, version);
			}
		}
		if (version >= 120) {
			os.write(m_team_name_width);
			if (version >= 150)
				os.write(m_round1_stage_width);
			os.write(m_stage_width);
		}
		os.write(m_lot_flag);
		// flag[r] is set when round r + 1 has been reached once and is waiting for its second
		// input.
		boolean[] flag = new boolean[10];
		for (int i = 0;i < 10;i++)
			flag[i] = false;
		Stage start_team = m_start;
		// Each team is written, and then the walk climbs through the matches that this team
		// completes. A match is written only on its second arrival, so it appears once, right
		// after the last team that feeds it.
		while (start_team != null) {
			start_team.save(os, tabs, version);
			Stage stage  = start_team.getNextStage();
			while (true) {
				int stage_no = stage.getStage() - 1;
				if (flag[stage_no]) {
					stage.save(os, tabs, version);
					flag[stage_no] = false;
					stage = stage.getNextStage();
					if (stage != null)
						continue;
				} else {
					// First arrival: the other side of this match is still to come, so move on to
					// the next team.
					flag[stage_no] = true;
				}
				start_team = start_team.getNextTeam();
				break;
			}
		}
		if (version >= 120) {
			ArrayList<FreeStr> free_str = m_holder.getFreeStr(m_id);
			// writeShort stores the count in 16 bits.
			os.writeShort(free_str.size());
			for (FreeStr str : free_str)
				str.save(os, version);
		}
	}

	public void setName(String name) {
		m_holder.setTabName(m_id, name);
	}

	public void setTitle(String title, Embel color) {
		m_holder.setTabTitle(m_id, title, color);
	}

	public void setDispMode(DispMode mode) {
		m_holder.setDispMode(m_id, mode);
	}

	/**
	 * The cached flag and the holder are updated together, so isLotRound reflects the change at
	 * once.
	 */
	public void setLot(byte lot_flag) {
		m_lot_flag = lot_flag;
		m_holder.setLot(m_id, lot_flag);
	}

	/**
	 * Pixel widths are stored in 16-pixel units, rounding down; the team name width also drops an
	 * 8-pixel margin. Example: 200 becomes (200 - 8) / 16 = 12 and reads back as 200, while 100
	 * becomes 5 and reads back as 88.
	 */
	public void setWidth(int team_name_width, int round_1_stage_width, int stage_width) {
		m_team_name_width = (team_name_width - 8) / 16;
		m_round1_stage_width = round_1_stage_width / 16;
		m_stage_width = stage_width / 16;
		m_holder.setWidth(m_id, m_team_name_width, m_round1_stage_width, m_stage_width);
	}

	/**
	 * Stores the new colors. Only when the default color changed does it recolor the entries that
	 * still use the old default.
	 */
	public void setColor(ArrayList<ColorInf> default_team_color, RgbColor back_color, RgbColor default_color, RgbColor win_color) {
		// Read before the holder is updated, since the old value is gone afterwards.
		RgbColor old_default_color = m_holder.getDefaultColor(m_id);
		m_default_team_color = default_team_color;
		m_holder.setDefaultTeamColor(m_id, m_default_team_color);
		m_holder.setBackColor(m_id, back_color);
		m_holder.setDefaultColor(m_id, default_color);
		m_holder.setWinColor(m_id, win_color);
		if (old_default_color.equals(default_color))
			return;
		boolean[] flag = new boolean[10];
		for (int i = 0;i < 10;i++)
			flag[i] = false;
		Stage start_team = m_start;
		while (start_team != null) {
			// Only teams that have neither a winner stage nor a loser stage get their team colors
			// updated.
			if (start_team.getWinnerStage() == null && start_team.getLoserStage() == null) {
				ArrayList<ColorInf> team_color = start_team.getTeamColor();
				if (team_color != null) {
					for (ColorInf color_inf : team_color) {
						Embel color = color_inf.getColor();
						// Bold, italic and underline are kept; only the color is replaced, with a
						// new RgbColor copied from the default's components.
						if (color.getColor().equals(old_default_color))
							color_inf.setColor(new Embel(color.isBold(), color.isItalic(), color.isUnderline(), new RgbColor(default_color.getRed(), default_color.getGreen(), default_color.getBlue())));
					}
				}
				start_team.setTeamColor(team_color);
			}
			Stage stage  = start_team.getNextStage();
			// Same per-round walk as save: each match's line comment color is checked once, on its
			// second arrival.
			while (true) {
				int stage_no = stage.getStage() - 1;
				if (flag[stage_no]) {
					if (stage.getLineCommentColor().getColor().equals(old_default_color))
						stage.setLineCommentColor(default_color);
					flag[stage_no] = false;
					stage = stage.getNextStage();
					if (stage != null)
						continue;
				} else {
					flag[stage_no] = true;
				}
				start_team = start_team.getNextTeam();
				break;
			}
		}
	}

	/**
	 * Replaces team with next_team in the team chain. The head is swapped here; any other position
	 * is passed to the chain starting at m_start.
	 */
	void setNextTeam(Stage team, Stage next_team) {
		if (m_start == team)
			m_start = next_team;
		else
			m_start.setNextTeam(team, next_team);
	}

	/**
	 * Has the holder add team_num teams, loads the resulting stages and links them in list order
	 * as a team chain, then returns the first one. The list must hold at least one stage.
	 */
	Stage addTeam(int team_num, RgbColor default_color) {
		int id = m_holder.addTeam(team_num, m_start, default_color);
		ArrayList<Stage> stages = new ArrayList<>();
		Stage stage = new Stage(m_holder, this, id, null);
		m_holder.getStage(stage, stages);
		Iterator<Stage> i = stages.iterator();
		Stage before_stage = i.next();
		while (i.hasNext()) {
			Stage s = i.next();
			before_stage.setNextTeam(s);
			before_stage = s;
		}
		return stages.get(0);
	}

	/**
	 * Calls releaseReappear on the final match, found by following next stages from the first
	 * team.
	 */
	void releaseReappear() {
		Stage stage = m_start;
		while (stage.getNextStage() != null)
			stage = stage.getNextStage();
		stage.releaseReappear();
	}

	/**
	 * Applies the drawn lot order for round lot_round. It collects each link that crosses from an
	 * earlier round into lot_round or later, together with the block of teams feeding it. Slot n
	 * then receives the block whose 1-based number is the n-th value of m_lot_info. Example:
	 * values [2, 1] make block 2's first team the head, link block 2's last team to block 1's
	 * first team, and end the chain after block 1.
	 */
	public void setLotResult(int lot_round) {
		Stage start_team = m_start;
		// down[r] holds the latest stage seen in round r + 1, so on a second arrival it is the
		// match being completed.
		Stage down[] = new Stage[10];
		boolean[] flag = new boolean[10];
		for (int i = 0;i < 10;i++)
			flag[i] = false;
		// team is the first team of the block not yet tied to a link; a block ends at the current
		// start_team.
		Stage team = start_team;
		ArrayList<LotSetInfo> stages = new ArrayList<>();
		// 籤引きラウンドへ入る対戦をチーム順に集める
		while (start_team != null) {
			Stage before = start_team;
			Stage stage = before.getNextStage();
			int stage_no = stage.getStage();
			// A team that enters lot_round or a later round directly counts as a link of its own.
			if (stage_no >= lot_round) {
				stages.add(new LotSetInfo(before, stage, team, start_team));
				team = start_team.getNextTeam();
			}
			down[stage_no - 1] = stage;
			while (true) {
				int before_stage_no = stage_no - 1;
				if (flag[before_stage_no]) {
					flag[before_stage_no] = false;
					stage = down[before_stage_no].getNextStage();
					if (stage != null) {
						int next_stage_no = stage.getStage();
						// Only links that cross from below lot_round to lot_round or beyond are
						// collected.
						if (stage_no < lot_round && next_stage_no >= lot_round) {
							stages.add(new LotSetInfo(down[before_stage_no], stage, team, start_team));
							team = start_team.getNextTeam();
						}
						down[next_stage_no - 1] = stage;
						stage_no = next_stage_no;
						continue;
					}
				} else {
					flag[before_stage_no] = true;
				}
				start_team = start_team.getNextTeam();
				break;
			}
		}
		// Values come in ascending lot place order; each one is the 1-based index into stages of
		// the block for that slot.
		ArrayList<Integer> result_sort = new ArrayList<>(m_lot_info.values());
		int n = 0;
		for (int result : result_sort) {
			Stage before_stage = stages.get(n).getRightStage();
			// The chosen block's left stage takes the same upper or lower input that the slot's
			// original link used.
			if (stages.get(n).isUpStage())
				before_stage.setUpStage(stages.get(result - 1).getLeftStage());
			else
				before_stage.setDownStage(stages.get(result - 1).getLeftStage());
			if (n == 0) {
				m_start = stages.get(result - 1).getUpTeam();
			} else {
				// Link the last team of the previous slot's block to this block's first team, and
				// end the chain after the last slot.
				team = stages.get(result_sort.get(n - 1) - 1).getDownTeam();
				team.setNextTeam(stages.get(result - 1).getUpTeam());
				if (n == result_sort.size() - 1)
					stages.get(result - 1).getDownTeam().setNextTeam(null);
			}
			n++;
		}
		// Clear this round's lot bit in both the holder and the cache; round 2 clears bit 0.
		m_holder.clearLotFlag(m_id, lot_round);
		m_lot_flag &= ~(1 << (lot_round - 2));
	}

	public void clearLotInfo() {
		m_holder.clearLotInfo(m_id);
		m_lot_group = 0;
		m_lot_place = 0;
		m_lot_info.clear();
	}

	public void addFreeString(int x, int y, String free_str, boolean visible, Embel color) {
		m_holder.addFreeString(m_id, x, y, free_str, visible, color);
	}

	public void delFreeString(FreeStr free_str) {
		m_holder.delFreeString(free_str.getId());
	}

	public int getId() {
		return m_id;
	}

	public String getName() {
		return m_holder.getTabName(m_id);
	}

	public String getTitle() {
		return m_holder.getTitle(m_id);
	}

	public Embel getTitleColor() {
		return m_holder.getTitleColor(m_id);
	}

	public DispMode getDispMode() {
		return m_holder.getDispMode(m_id);
	}

	public Stage getStart() {
		return m_start;
	}

	public int getTeamNameWidth() {
		// Converts back from 16-pixel units and adds back the 8-pixel margin removed in setWidth.
		return m_team_name_width * 16 + 8;
	}

	public int getRound1StageWidth() {
		return m_round1_stage_width * 16;
	}

	public int getStageWidth() {
		return m_stage_width * 16;
	}

	public ArrayList<FreeStr> getFreeStr() {
		return m_holder.getFreeStr(m_id);
	}

	public FreeStr getFreeStr(int id) {
		return m_holder.getFreeStr(m_id, id);
	}

	/**
	 * 最大ラウンド数を取得する。
	 * @return 最大ラウンド
	 */
	public int getMaxRound() {
		Stage stage = m_start;
		while (stage.getNextStage() != null)
			stage = stage.getNextStage();
		// The last stage on the next-stage path is the final, so its round is the highest.
		return stage.getStage();
	}

	/**
	 * 最大ラウンド数を取得する。
	 * 結果が表示されているもののみが対象になる。
	 * @return 最大ラウンド
	 */
	public int getMaxResultRound() {
		// Walks the matches as save does and returns the highest round among stages with a winner,
		// or 0 when none has a winner.
		boolean[] flag = new boolean[10];
		for (int i = 0;i < 10;i++)
			flag[i] = false;
		Stage start_team = m_start;
		int max_round = 0;
		while (start_team != null) {
			Stage stage  = start_team.getNextStage();
			while (true) {
				int stage_no = stage.getStage();
				if (stage.getWinner() != null && stage_no > max_round)
					max_round = stage_no;
				stage_no = stage_no - 1;
				if (flag[stage_no]) {
					flag[stage_no] = false;
					stage = stage.getNextStage();
					if (stage != null)
						continue;
				} else {
					flag[stage_no] = true;
				}
				start_team = start_team.getNextTeam();
				break;
			}
		}
		return max_round;
	}

	/**
	 * 参加チーム数を取得する。
	 * @return 参加チーム数
	 */
	public int getTeamNum() {
		Stage start_team = m_start;
		int team_num = 0;
		while (start_team != null) {
			team_num++;
			start_team = start_team.getNextTeam();
		}
		return team_num;
	}

	/**
	 * 渡されたStageがもつチーム番号を取得する。
	 * @param stage チームを持つStage
	 * @return チーム番号
	 */
	int getTeamNo(Stage stage) {
		// Returns the zero-based position in the team chain, or the team count when stage is not
		// in the chain.
		Stage start_team = m_start;
		int n = 0;
		while (start_team != null) {
			if (start_team.equals(stage))
				return n;
			start_team = start_team.getNextTeam();
			n++;
		}
		return n;
	}

	/**
	 * 指定された順位のTeamをもつStageを返す。
	 * @param team_no チームの順位
	 * @return TeamをもつStage
	 */
	public Stage getTeam(int team_no) {
		Stage start_team = m_start;
		for (int i = 0;i < team_no;i++)
			start_team = start_team.getNextTeam();
		return start_team;
	}

	/**
	 * 籤引き指定があるかどうかを返す。
	 * @return 籤引き指定がある場合はtrue
	 */
	public boolean hasLot() {
		// True when any round from 2 up to the final has its lot bit set.
		return isAfterLotRound(getMaxRound());
	}

	/**
	 * 指定のラウンドで籤引きが指定されているかどうかを返す。
	 * @param round 調べるラウンド
	 * @return 籤引きが指定されている場合はtrue
	 */
	public boolean isLotRound(int round) {
		// Example: round 3 tests the mask 1 << 1 = 2.
		return (m_lot_flag & (1 << (round - 2))) != 0;
	}

	/**
	 * 指定のラウンド以前に籤引きが指定されているかどうかを返す。
	 * @param round 調べるラウンド
	 * @return 籤引きが指定されている場合はtrue
	 */
	public boolean isAfterLotRound(int round) {
		// Checks rounds 2 through round inclusive, so a round below 2 gives false.
		for (int i = 2;i <= round;i++)
			if ((m_lot_flag & (1 << (i - 2))) != 0)
				return true;
		return false;
	}

	/**
	 * 最小の籤引きラウンドを取得する。
	 * @return 最小籤引きラウンド
	 */
	public int getMinLotRound() {
		int max_lot_round = getMaxRound();
		// Returns the lowest round up to the final whose bit is set, or 0 when no bit is set.
		for (int i = 2;i <= max_lot_round;i++)
			if ((m_lot_flag & (1 << (i - 2))) != 0)
				return i;
		return 0;
	}

	public RgbColor getDefaultColor() {
		return m_holder.getDefaultColor(m_id);
	}

	public RgbColor getBackColor() {
		return m_holder.getBackColor(m_id);
	}

	public RgbColor getWinColor() {
		return m_holder.getWinColor(m_id);
	}

	public ArrayList<ColorInf> getTeamColor() {
		return m_default_team_color;
	}

	/**
	 * Stageで指定された線の色を取得する。
	 * @param stage 線の色を取得するStage
	 * @return 線の色
	 */
	public Embel getTeamColor(Stage stage) {
		// Uses the stage's own color rules unless it is marked to use the tab defaults. The first
		// rule whose check passes wins; otherwise a new default Embel is returned.
		Stage fin_stage = stage.getFinStage(null);
		ArrayList<ColorInf> team_colors = stage.isDefaultColor() ? m_default_team_color : stage.getTeamColor();
		for (ColorInf color : team_colors)
			if (color.check(fin_stage, stage))
				return color.getColor();
		return new Embel();
	}

	/**
	 * Stageが対戦で何番目に位置するのかを返す。
	 * チームを表すStageの場合は0が返る。
	 * @param stage 順位を求めるStage
	 * @return 対戦順
	 */
	public int getMatchNo(Stage stage) {
		// Counts the matches of each round in walk order, numbering them from 1, top to bottom. A
		// team never reaches the counting branch, and neither it nor an unknown stage finds a
		// number, so both yield 0.
		int[] stage_counter = new int[10];
		boolean[] flag = new boolean[10];
		for (int i = 0;i < 10;i++) {
			stage_counter[i] = 0;
			flag[i] = false;
		}
		Stage start_team = m_start;
		while (start_team != null) {
			Stage stage_ptr = start_team.getNextStage();
			while (true) {
				int stage_no = stage_ptr.getStage() - 1;
				if (flag[stage_no]) {
					stage_counter[stage_no]++;
					if (stage_ptr.equals(stage))
						return stage_counter[stage_no];
					flag[stage_no] = false;
					stage_ptr = stage_ptr.getNextStage();
					if (stage_ptr != null)
						continue;
				} else {
					flag[stage_no] = true;
				}
				start_team = start_team.getNextTeam();
				break;
			}
		}
		return 0;
	}

	/**
	 * Inverse of getMatchNo: returns the match_no-th match of round stage, or null if there is
	 * none.
	 */
	public Stage getStage(int stage, int match_no) {
		int[] stage_counter = new int[10];
		boolean[] flag = new boolean[10];
		for (int i = 0;i < 10;i++) {
			stage_counter[i] = 0;
			flag[i] = false;
		}
		Stage start_team = m_start;
		while (start_team != null) {
			Stage stage_ptr = start_team.getNextStage();
			while (true) {
				int stage_no = stage_ptr.getStage();
				if (flag[stage_no - 1]) {
					stage_counter[stage_no - 1]++;
					if (stage_no == stage && match_no == stage_counter[stage_no - 1])
						return stage_ptr;
					flag[stage_no - 1] = false;
					stage_ptr = stage_ptr.getNextStage();
					if (stage_ptr != null)
						continue;
				} else {
					flag[stage_no - 1] = true;
				}
				start_team = start_team.getNextTeam();
				break;
			}
		}
		return null;
	}

	public Stage getStage(int stage_id) {
		boolean[] flag = new boolean[10];
		for (int i = 0;i < 10;i++)
			flag[i] = false;
		Stage start_team = m_start;
		while (start_team != null) {
			// Each team is checked before the matches it completes; the method returns null when
			// no stage has the id.
			if (start_team.getId() == stage_id)
				return start_team;
			Stage stage  = start_team.getNextStage();
			while (true) {
				int stage_no = stage.getStage() - 1;
				if (flag[stage_no]) {
					if (stage.getId() == stage_id)
						return stage;
					flag[stage_no] = false;
					stage = stage.getNextStage();
					if (stage != null)
						continue;
				} else {
					flag[stage_no] = true;
				}
				start_team = start_team.getNextTeam();
				break;
			}
		}
		return null;
	}

	/**
	 * 大会表をラウンドの若い順に並べた試合のリストを返す。
	 * @return 対戦のリスト
	 */
	public ArrayList<Stage> getMatchList() {
		ArrayList<Stage> match_list = new ArrayList<>();
		boolean[] flag = new boolean[10];
		for (int i = 0;i < 10;i++)
			flag[i] = false;
		Stage start_team = m_start;
		while (start_team != null) {
			Stage stage  = start_team.getNextStage();
			while (true) {
				int stage_no = stage.getStage() - 1;
				if (flag[stage_no]) {
					match_list.add(stage);
					flag[stage_no] = false;
					stage = stage.getNextStage();
					if (stage != null)
						continue;
				} else {
					flag[stage_no] = true;
				}
				start_team = start_team.getNextTeam();
				break;
			}
		}
		// Sorted by round, then by match number within the round.
		Collections.sort(match_list, new CmpStage());
		return match_list;
	}

	/**
	 * このタブのチームと順位をあわせて返す。
	 * @return 順位付きのチーム
	 */
	ArrayList<TeamResult> getRankList(ArrayList<RankInfo> rank_info) {
		// Builds one entry for each team that has neither a winner stage nor a loser stage. It
		// follows the team across tabs to its last result stage and ranks it.
		ArrayList<TeamResult> team_result = new ArrayList<>();
		Stage start_team = m_start;
		while (start_team != null) {
			if (start_team.getLoserStage() == null && start_team.getWinnerStage() == null) {
				Tab tab = this;
				Stage stage = start_team;
				Stage stage_result = stage.getFinStage(null);
				// 勝ち上がり先・敗者の行き先を辿って最終的な結果のStageを求める
				while (true) {
					// With no result stage, the team went through this tab's final, so continue to
					// that final's winner stage; otherwise continue to the result stage's loser
					// stage. The loop stops when there is no further stage, leaving tab and
					// stage_result from the last tab reached.
					if (stage_result == null) {
						while (stage.getNextStage() != null)
							stage = stage.getNextStage();
						stage = stage.getWinnerStage();
					} else {
						stage = stage_result.getLoserStage();
					}
					if (stage == null)
						break;
					tab = stage.getTab();
					stage_result = stage.getFinStage(null);
				}
				String result = "";
				int mode = 0;
				int rank = 0;
				int n = 0;
				boolean found = false;
				// The first matching rule gives rank n + 1 and mode 1, so the order of the rules
				// decides the rank.
				Iterator<RankInfo> i = rank_info.iterator();
				while (i.hasNext()) {
					RankInfo info = i.next();
					if (info.check(tab, stage_result)) {
						rank = n + 1;
						result = info.getString();
						mode = 1;
						found = true;
						break;
					}
					n++;
				}
				// No rule matched: mode is 2, or 0 when the result stage has no winner yet.
				if (!found) {
					mode = 2;
					if (stage_result == null) {
						result = start_team.getTeamResult(null);
					} else {
						Stage winner = stage_result.getWinner();
						if (winner == null)
							mode = 0;
						// Example: a result stage in round 3 gives 11 - 3 = 8. With no result
						// stage, rank stays 0.
						rank = 11 - stage_result.getStage();
						result = start_team.getTeamResult(null);
					}
				}
				team_result.add(new TeamResult(start_team, mode, tab, rank, result));
			}
			start_team = start_team.getNextTeam();
		}
		return team_result;
	}

	public int getLotGroup() {
		return m_lot_group;
	}

	public int getLotPlace() {
		return m_lot_place;
	}

	public boolean hasSetLotGroup(int lot_group) {
		return m_lot_info.containsValue(lot_group);
	}

	/**
	 * Returns 0 when no group is stored for this place.
	 */
	public int getLotGroup(int lot_place) {
		if (!m_lot_info.containsKey(lot_place))
			return 0;
		return m_lot_info.get(lot_place);
	}

	/**
	 * Pairs the group with a pending place, storing place to group and clearing the place;
	 * otherwise the group waits. Example: setLotPlace(3) then setLotGroup(2) stores 3 to 2. The
	 * holder is updated either way.
	 */
	public void setLotGroup(int lot_group) {
		m_holder.setLotGroup(m_id, lot_group);
		if (m_lot_place == 0) {
			m_lot_group = lot_group;
		} else {
			m_lot_info.put(m_lot_place, lot_group);
			m_lot_place = 0;
		}
	}

	/**
	 * Mirrors setLotGroup: a pending group is paired with this place, otherwise the place waits.
	 * put replaces any group already stored for that place.
	 */
	public void setLotPlace(int lot_place) {
		m_holder.setLotPlace(m_id, lot_place);
		if (m_lot_group == 0) {
			m_lot_place = lot_place;
		} else {
			m_lot_info.put(lot_place, m_lot_group);
			m_lot_group = 0;
		}
	}

	public int getLotResultCount() {
		return m_lot_info.size();
	}

	/**
	 * ソートのための比較クラス.
	 */
	private class CmpStage implements Comparator<Stage> {

		/**
		 * Stageの比較をする。
		 * @param stage0 比較するStage
		 * @param stage1 比較するStage
		 * @return 大小関係
		 */
		@Override
		public int compare(Stage stage0, Stage stage1) {
			// Orders by round first; within a round, by match number, and each number costs a
			// fresh walk of the bracket.
			byte stage_no0 = stage0.getStage();
			byte stage_no1 = stage1.getStage();
			if (stage_no0 > stage_no1)
				return 1;
			if (stage_no0 < stage_no1)
				return -1;
			return getMatchNo(stage0) - getMatchNo(stage1);
		}
	}

	/**
	 * 籤引きの設定のための情報をまとめたクラス.
	 */
	private static class LotSetInfo {

		private final Stage m_left_stage;
		private final Stage m_right_stage;
		private final boolean m_is_up_stage;
		private final Stage m_up_team;
		private final Stage m_down_team;

		/**
		 * left_stage feeds right_stage, and m_is_up_stage records whether it is the upper input.
		 * up_team and down_team are the first and last teams of the block behind this link.
		 */
		LotSetInfo(Stage left_stage, Stage right_stage, Stage up_team, Stage down_team) {
			m_left_stage = left_stage;
			m_right_stage = right_stage;
			m_is_up_stage = m_right_stage.getUpStage() == left_stage;
			m_up_team = up_team;
			m_down_team = down_team;
		}

		Stage getLeftStage() {
			return m_left_stage;
		}

		boolean isUpStage() {
			return m_is_up_stage;
		}

		Stage getRightStage() {
			return m_right_stage;
		}

		Stage getUpTeam() {
			return m_up_team;
		}

		Stage getDownTeam() {
			return m_down_team;
		}
	}
}
