/*
 * Holds one node of a tournament bracket: either a team slot (round 0) or a match (positive round)
 * whose two children feed it and whose parent is reached through m_next_stage. Team slots are also
 * chained in order through m_next_team, and a team slot may instead be filled by the winner of
 * another tab's final or the loser of another match, kept as paired m_winner_stage/m_loser_stage
 * links. Name, colour, result and standing are resolved by following these links and recursing
 * through the tree. Each change is mirrored to the Holder by id, and save writes the node in a
 * format chosen by the version number.
 */
package jp.fenroto.evenhead.tnmnt.data;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import jp.fenroto.evenhead.common.FileUtil;
import jp.fenroto.evenhead.common.RgbColor;
import jp.fenroto.evenhead.tnmnt.data.color_inf.ColorInf;
import jp.fenroto.evenhead.tnmnt.data.color_inf.ColorInfFactory;
import jp.fenroto.evenhead.tnmnt.holder.Holder;
import jp.fenroto.evenhead.tnmnt.holder.Result;

public class Stage {
	private final Holder m_holder;
	private final Tab m_tab;
	private final int m_id;
	/**
	 * Zero marks a team slot; a positive value is the round of a match, and canUpStage keeps it at
	 * or below 10.
	 */
	private byte m_stage;	// 1 - (行・列数より決定) 0-チーム
	private String m_name;
	/**
	 * The two children of a match; both are null for a team slot once setTeamName has turned a
	 * match into a team.
	 */
	private Stage m_up_stage = null;
	private Stage m_down_stage = null;
	private Stage m_next_stage;	// 自tab内
	/**
	 * Next team slot in bracket order; setTeamName and delStage splice this chain when a subtree
	 * is replaced.
	 */
	private Stage m_next_team = null;
	/**
	 * Paired link: a team slot points to the match whose loser fills it, and that match points
	 * back to the slot.
	 */
	private Stage m_loser_stage = null;
	/**
	 * Same pairing for the winner of a final (a match with no next stage) and the slot it fills.
	 */
	private Stage m_winner_stage = null;
	private Result m_result;
	private String m_line_comment;
	private Embel m_line_comment_color;
	/**
	 * Null means the default colour; save then writes 1 instead of a colour list.
	 */
	private ArrayList<ColorInf> m_team_color = null;


	public Stage(final Holder holder, final Tab tab, final int id, final Stage next_stage) {
		m_holder = holder;
		m_tab = tab;
		m_id = id;
		m_next_stage = next_stage;
    }

	/**
	 * Overloads rather than overrides equals(Object), so ArrayList.indexOf and similar calls still
	 * compare by identity.
	 */
	public boolean equals(Stage stage) {
		return (m_id == stage.m_id);
	}

	/**
	 * A team slot writes either marker 100 (linked) or 0 plus name, comment and colours, and then
	 * the round of its parent. A match writes its round, a result code, its comments, its parent's
	 * round and its cross-tab links. Each field only appears once the version reaches its
	 * threshold, so the reader must apply the same thresholds.
	 */
	void save(final DataOutputStream os, ArrayList<Tab> tab_list, int version) throws IOException {
		if (m_stage == 0) {
			if (m_loser_stage != null || m_winner_stage != null) {
				if (version < 130 || (m_winner_stage != null && version < 150)) {
					os.write(0);
					// Before 130 links could not be stored, nor winner links before 150, so the
					// slot is saved as a plain team under the name it currently shows.
					FileUtil.writeString(os, getName(), 1);
					if (version >= 140) os.write(1);	// 標準の色
				} else {
					os.write(100);
				}
			} else {
				os.write(0);
				FileUtil.writeString(os, m_name, 1);
				if (version >= 150) {
					FileUtil.writeString(os, m_holder.getComment(m_id), 2);
				}
				if (version >= 140) {
					if (m_team_color == null) {
						os.write(1);
					} else {
						ArrayList<Object> color_list = new ArrayList<Object>();
						// A kind is saved as its position among the factory kinds, so that
						// order is part of the file format.
						for (int cnt=0; cnt < ColorInfFactory.NUM; cnt++) color_list.add(ColorInfFactory.create(cnt));
						os.write(0);
						os.write(m_team_color.size());
						for(ColorInf color_inf : m_team_color) {
							os.write(color_list.indexOf(color_inf.getKind()));
							color_inf.getColor().save(os, version);
						}
					}
				}
			}
			// Team slots always have a parent, so this dereference relies on canDel and
			// setTeamName never leaving a slot as the root.
			os.write(m_next_stage.getStage());
		} else {
			os.write(m_stage);
			// Result codes: 0 undecided, 1 upper child won, anything else is stored as 2.
			if (m_result == Result.NONE) {
				os.write(0);
			} else if (m_result == Result.UP_TEAM_WIN) {
				os.write(1);
			} else {
				os.write(2);
			}
			FileUtil.writeString(os, m_line_comment, 1);
			if (version >= 140) { m_line_comment_color.save(os, version); }
			FileUtil.writeString(os, m_holder.getComment(m_id), 2);
			// 0xFF marks the final, which has no parent.
			os.write((m_next_stage == null) ? 0xFF : m_next_stage.getStage());
			if (version >= 130) {
				if (m_loser_stage == null) {
					os.write(0);
				} else {
					os.write(1);
					// A link is stored as the linked slot's tab position in tab_list plus its team
					// number within that tab.
					os.write(tab_list.indexOf(m_loser_stage.m_tab));
					os.writeShort(m_loser_stage.m_tab.getTeamNo(m_loser_stage));
				}
			}
			// Only a final can carry a winner link, so the field is written only when there is no
			// parent.
			if (version >= 150 && m_next_stage == null) {
				if (m_winner_stage == null) {
					os.write(0);
				} else {
					os.write(1);
					os.write(tab_list.indexOf(m_winner_stage.m_tab));
					os.writeShort(m_winner_stage.m_tab.getTeamNo(m_winner_stage));
				}
			}
		}
	}

	public void setNextStage(final Stage next_stage) {
		m_next_stage = next_stage;
	}

	public void setPreStage(final Stage up_stage, final Stage down_stage) {
		m_up_stage = up_stage;
		m_down_stage = down_stage;
	}

	void setUpStage(final Stage stage) {
		// Setting a child also makes this its parent, keeping both directions consistent.
		m_up_stage = stage; stage.m_next_stage = this;
		m_holder.setUpStage(m_id, stage.m_id);
	}
	void setDownStage(final Stage stage) {
		m_down_stage = stage; stage.m_next_stage = this;
		m_holder.setDownStage(m_id, stage.m_id);
	}


	public void setNextTeam(final Stage stage) {
		m_next_team = stage;
	}

	// m_holder.setNextTeamはしなくともよし
	void setNextTeam(Stage pre_stage, Stage stage) {
		if (m_next_team == pre_stage) {
			m_next_team = stage;
		} else {
			m_next_team.setNextTeam(pre_stage, stage);
		}

	}

	public void setStageInfo(final byte stage, final String line_comment, final Embel line_comment_color, final Result result) {
		m_stage = stage;
		m_line_comment = line_comment;
		m_line_comment_color = line_comment_color;
		m_result = result;
	}

	public void setStageInfo(final String name) {
		m_stage = 0;
		m_name = name;
	}

	public void setStageInfo(final ArrayList<ColorInf> team_color) {
		m_team_color = team_color;
	}

	public void setResult(final Stage winner_stage, final String line_comment, final Embel line_comment_color, final String comment) {

		m_result = Result.NONE;
		if (winner_stage == m_up_stage) {
			m_result = Result.UP_TEAM_WIN;
		} else if (winner_stage == m_down_stage) {
			m_result = Result.DOWN_TEAM_WIN;
		}

		m_line_comment = line_comment;
		m_line_comment_color = line_comment_color;
		m_holder.setResult(m_id, m_result);
		m_holder.setComment(m_id, line_comment, line_comment_color, comment);
	}

	public void setLineCommentColor(final RgbColor color) {
		m_line_comment_color.setColor(color);
		m_holder.setLineCommentColor(m_id, color);
	}

	// color はなくてよし
	public void setTeamName(final String name, final String comment, final ArrayList<ColorInf> color) {
		releaseReappear();

		m_holder.setTeamName(m_id, name, comment);
		m_holder.delTeamColor(m_id);	// わかりずらいが、ここではcolorはないだけで消してよい
		if (color != null) {
			m_holder.setTeamColor(m_id, color);
		}

		m_name = name;
		m_team_color = color;

		// 上、下ステージが本当に設定されているか要確認
		if (m_stage == 0) return;

		// Example: a match over teams A,B,C,D follows up-children down to A and gives A's place in
		// the chain to this. It then follows down-children to D and takes D's successor, so the
		// whole block A..D is replaced by this single slot.
		m_stage = 0;
		Stage up_stage = m_up_stage;
		for(; up_stage.getStage()>0; up_stage = up_stage.m_up_stage) ;
		m_tab.setNextTeam(up_stage, this);

		Stage down_stage = m_down_stage;
		for(; down_stage.getStage()>0; down_stage = down_stage.m_down_stage) ;
		m_next_team = down_stage.getNextTeam();

		m_up_stage = null;
		m_down_stage = null;

	}

	public void setTeamColor(final ArrayList<ColorInf> color) {

		m_holder.delTeamColor(m_id);	// わかりずらいが、ここではcolorはないだけで消してよい
		if (color != null) {
			m_holder.setTeamColor(m_id, color);
		}

		m_team_color = color;
	}

	public void setTeamName(final ReappearStage reappear_stage) {

		releaseReappear();

		// A new link is recorded both in the holder and as a two-way pointer pair, so
		// releaseReappear can undo it from either end.
		m_holder.setReappear(m_id, reappear_stage.getResult(), reappear_stage.getStage().m_id);
		if (reappear_stage.getResult() == ReappearResult.WINNER) {
			m_winner_stage = reappear_stage.getStage();
			m_winner_stage.m_winner_stage = this;
		} else {
			m_loser_stage = reappear_stage.getStage();
			m_loser_stage.m_loser_stage = this;
		}

		// 上、下ステージが本当に設定されているか要確認

		if (m_stage == 0) return;

		m_stage = 0;
		Stage up_stage = m_up_stage;
		for(; up_stage.getStage()>0; up_stage = up_stage.m_up_stage) ;
		m_tab.setNextTeam(up_stage, this);

		Stage down_stage = m_down_stage;
		for(; down_stage.getStage()>0; down_stage = down_stage.m_down_stage) ;
		m_next_team = down_stage.getNextTeam();

		m_up_stage = null;
		m_down_stage = null;

	}

	/**
	 * Only a match calls back into the other end; the slot's own call has round 0 and stops there,
	 * so the pair is set once in each direction.
	 */
	public void setLoserStage(final Stage stage) {
		m_loser_stage = stage;
		if (m_stage > 0) {
			stage.setLoserStage(this);
		}
	}

	public void setWinnerStage(final Stage stage) {
		m_winner_stage = stage;
		if (m_stage > 0) {
			stage.setWinnerStage(this);
		}
	}

	/**
	 * On a team slot it just drops its own link. On a match it freezes any slot fed by this match
	 * under the name it currently shows and clears that slot's colour. It then recurses into both
	 * children, so every link inside the subtree is released.
	 */
	void releaseReappear() {

		if (m_stage == 0) {
			m_holder.releaseReappear(m_id);
			if (m_loser_stage != null) {
				m_loser_stage.m_loser_stage = null;
				m_loser_stage = null;
			} else if (m_winner_stage != null) {
				m_winner_stage.m_winner_stage = null;
				m_winner_stage = null;
			}
			return;
		}

		if (m_loser_stage != null) {
			// getName is read before the link is cleared, so the slot keeps the resolved team name
			// (or placeholder text) as a plain name.
			m_loser_stage.m_name = m_loser_stage.getName();
			m_holder.setTeamName(m_loser_stage.m_id, m_loser_stage.m_name, "");
			m_holder.delTeamColor(m_loser_stage.m_id);	// わかりずらいが、ここではnullはないだけで消してよい
			m_loser_stage.m_loser_stage = null;

			m_loser_stage = null;
		}
		// A winner link exists only on a final, hence the check for a missing parent.
		if (m_next_stage == null && m_winner_stage != null) {
			m_winner_stage.m_name = m_winner_stage.getName();
			m_holder.setTeamName(m_winner_stage.m_id, m_winner_stage.m_name, "");
			m_holder.delTeamColor(m_winner_stage.m_id);	// わかりずらいが、ここではnullはないだけで消してよい

			m_winner_stage.m_winner_stage = null;
			m_winner_stage = null;
		}
		m_holder.releaseReappear(m_id);

		// 下、子ステージ
		m_up_stage.releaseReappear();
		m_down_stage.releaseReappear();

	}

	public void upStage() {
		++m_stage;
		m_holder.incrementStage(m_id);
	}

	public void downStage() {
		--m_stage;
		m_holder.decrementStage(m_id);
	}

	/**
	 * Removes a team slot by putting a fresh sub-bracket of new teams in its place under the same
	 * parent match.
	 */
	public void delStage() {
		releaseReappear();

		// 追加するチーム設定
		int add_team_num = 1;
		// The new subtree must reach one round below the parent, so it needs 2^(parent round - 1)
		// teams; for a parent in round 3 the loop doubles twice, giving 4.
		for(int i = 0; i < m_next_stage.getStage() - 1; ++i) add_team_num *= 2;
		Stage add_stage = m_tab.addTeam(add_team_num, m_tab.getDefaultColor());
		m_tab.setNextTeam(this, add_stage);

		Stage last_team_stage = add_stage;
		// The added teams form their own m_next_team chain; its tail is reconnected to this slot's
		// successor so the team order stays unbroken.
		for( ; last_team_stage.m_next_team != null; last_team_stage = last_team_stage.m_next_team);

		// 追加するチーム設定の次をこのteamの次へ
		last_team_stage.m_next_team = m_next_team;

		// 本ステージの後ろを追加するチームへ
		for(; add_stage.m_next_stage != null; add_stage = add_stage.m_next_stage);
		add_stage.m_next_stage = m_next_stage;

		// The new top takes this slot's position, upper or lower, in the parent, both in memory
		// and in the holder.
		if (m_next_stage.m_up_stage == this) {
			m_holder.setUpStage(m_next_stage.m_id, add_stage.m_id);
			m_next_stage.m_up_stage = add_stage;
		} else {
			m_holder.setDownStage(m_next_stage.m_id, add_stage.m_id);
			m_next_stage.m_down_stage = add_stage;
		}
	}

	public int getId() { return m_id; }
	public Tab getTab() { return m_tab; }
	public byte getStage() { return m_stage; }
	public Stage getUpStage() { return m_up_stage; }
	public Stage getDownStage() { return m_down_stage; }
	/**
	 * Derived only from the stored result, so it is null for an undecided match and for a team
	 * slot.
	 */
	public Stage getWinner() {
		if (m_result == Result.UP_TEAM_WIN) {
			return m_up_stage;
		} else if (m_result == Result.DOWN_TEAM_WIN) {
			return m_down_stage;
		} else {
			return null;
		}
	}
	/**
	 * The loser is whichever child is not the winner; with no result there is no loser either.
	 */
	public Stage getLoser() {
		final Stage winner = getWinner();
		if (winner == null) return null;
		if (winner == m_up_stage) {
			return m_down_stage;
		} else {
			return m_up_stage;
		}
	}
	public Stage getNextStage() { return m_next_stage; }
	public Stage getNextTeam() { return m_next_team; }

	public ReappearStage getReappearStage() {
		if (m_loser_stage != null) {
			return new ReappearStage(m_loser_stage, ReappearResult.LOSER);
		} else if (m_winner_stage != null) {
			return new ReappearStage(m_winner_stage, ReappearResult.WINNER);
		}
		return null;
	}
	public Stage getWinnerStage() { return m_winner_stage; }
	public Stage getLoserStage() { return m_loser_stage; }


	/**
	 * A linked slot shows the resolved team's name, or placeholder text built from the linked tab
	 * name and match name until that match is decided. An unlinked slot shows its own name, and a
	 * match shows its winner's name or null when undecided. Resolution can chain through several
	 * links and rounds.
	 */
	public String getName() {

		if (m_stage == 0) {
			if (m_winner_stage != null) {
				final Stage winner_stage = m_winner_stage.getWinner();
				if (winner_stage == null) {
					String name = m_winner_stage.getTab().getName();
					// A blank tab name is used without the trailing space, so the placeholder
					// never starts with a space.
					return ((!name.isEmpty()) ? (name + " ") : name) + "優勝者";
				} else {
					return winner_stage.getName();
				}
			} else if (m_loser_stage != null) {
				final Stage loser_stage = m_loser_stage.getLoser();
				if (loser_stage == null) {
					String name = m_loser_stage.getTab().getName();
					return ((!name.isEmpty()) ? (name + " ") : name) + m_loser_stage.getStageName() + "の敗者";
				} else {
					return loser_stage.getName();
				}
			} else {
				return m_name;
			}
		} else {
			final Stage winner_stage = getWinner();
			if (winner_stage == null) {
				return null;
			} else {
				return winner_stage.getName();
			}
		}
	}

	/**
	 * Follows the same resolution as getName but returns the stage. An unresolved linked slot
	 * returns itself, which lets callers detect it by its links.
	 */
	public Stage getTeamStage() {

		if (m_stage == 0) {
			if (m_winner_stage != null) {
				final Stage winner_stage = m_winner_stage.getWinner();
				if (winner_stage == null) {
					return this;
				} else {
					return winner_stage.getTeamStage();
				}
			} else if (m_loser_stage != null) {
				final Stage loser_stage = m_loser_stage.getLoser();
				if (loser_stage == null) {
					return this;
				} else {
					return loser_stage.getTeamStage();
				}
			} else {
				return this;
			}
		} else {
			final Stage winner_stage = getWinner();
			if (winner_stage == null) {
				return null;
			} else {
				return winner_stage.getTeamStage();
			}
		}
	}

	/**
	 * Climbs from a team while each match was won by the stage it came from. It returns the first
	 * match the team did not win, either undecided or lost, or null once the team has also won the
	 * final.
	 */
	Stage getFinStage(final Stage pre_fin_stage) {
		if (m_stage == 0) {
			return m_next_stage.getFinStage(this);
		}
		final Stage winner = getWinner();
		if (winner == null) {
			return this;
		} else if (winner != pre_fin_stage) {
			return this;
		}

		if (m_next_stage == null) {
			return null;
		} else {
			return m_next_stage.getFinStage(this);
		}
	}

	public boolean isDefaultColor() {
		if (m_stage == 0) {
			if (m_winner_stage != null) {
				final Stage winner_stage = m_winner_stage.getWinner();
				if (winner_stage == null) {
					return true;	// 便宜上
				} else {
					return winner_stage.isDefaultColor();
				}
			} else if (m_loser_stage != null) {
				final Stage loser_stage = m_loser_stage.getLoser();
				if (loser_stage == null) {
					return true;	// 便宜上
				} else {
					return loser_stage.isDefaultColor();
				}
			} else {
				return (m_team_color == null);
			}
		} else {
			final Stage winner_stage = getWinner();
			if (winner_stage == null) {
				return true;	// 便宜上
			} else {
				return winner_stage.isDefaultColor();
			}
		}
	}

	public ArrayList<ColorInf> getTeamColor() {
		if (m_stage == 0) {
			if (m_winner_stage != null) {
				final Stage winner_stage = m_winner_stage.getWinner();
				if (winner_stage == null) {
					return null;	// 便宜上
				} else {
					return winner_stage.getTeamColor();
				}
			} else if (m_loser_stage != null) {
				final Stage loser_stage = m_loser_stage.getLoser();
				if (loser_stage == null) {
					return null;	// 便宜上
				} else {
					return loser_stage.getTeamColor();
				}
			} else {
				return m_team_color;
			}
		} else {
			final Stage winner_stage = getWinner();
			if (winner_stage == null) {
				return null;	// 便宜上
			} else {
				return winner_stage.getTeamColor();
			}
		}
	}

	/**
	 * Called first from a team slot, which passes itself, so fin_stage is the stage just left
	 * while climbing. A result is reported once a match is undecided or lost, or the final is won.
	 * Any link into another tab's bracket appends that slot's result after a slash.
	 */
	String getTeamResult(final Stage fin_stage) {	// fin_stageは終了Stage(初回以外)
		if (m_stage == 0) {
			return m_next_stage.getTeamResult(this);
		}

		final String name = ((!m_tab.getName().isEmpty()) ? (m_tab.getName() + " ") : m_tab.getName());
		final int max_round = m_tab.getMaxRound();

		final Stage winner_stage = getWinner();

		if (winner_stage == null) {
			// Coming straight from a team slot to an undecided match means the team has not played
			// yet.
			if (fin_stage.getStage() == 0) {
				return name + "未登場";
			} else {
				String ret = "";
				if (m_next_stage == null) {
					ret += (name + "決勝");
				} else if (m_stage+1 == max_round) {
					ret += (name + "準決勝");
				} else if (m_stage+2 == max_round) {
					ret += (name + "準々決勝");
				} else {
					ret += (name + m_stage + "回戦");
				}
				ret += "進出";
				return ret;
			}
		} else if (winner_stage == fin_stage) {
			if (m_next_stage == null) {
				String ret = "" + name + "優勝";
				if(m_winner_stage!=null) {
					// Passing null is fine because m_winner_stage is a team slot, which forwards
					// to its own parent before fin_stage is read.
					ret +=("／"+m_winner_stage.getTeamResult(null));

				}
				return ret;
			}else{
				return m_next_stage.getTeamResult(this);	// 次に進出が確定したので次のStageへ
			}
		} else {
			String ret = "";
			if (m_next_stage == null) {
				ret += (name + "準優勝");
			} else if (m_stage+1 == max_round) {
				ret += (name + "準決勝");
			} else if (m_stage+2 == max_round) {
				ret += (name + "準々決勝");
			} else {
				ret += (name + m_stage + "回戦");
			}
			ret += "敗退";
			if(m_loser_stage != null) {
				ret +=("／"+m_loser_stage.getTeamResult(null));

			}
			return ret;
		}
	}

	public String getLineComment() { return m_line_comment; }

	public Embel getLineCommentColor() { return m_line_comment_color; }

	public String getComment() { return m_holder.getComment(m_id); }

	/**
	 * Uses the same round labelling as getTeamResult, adding the match number within the tab for
	 * anything below the final.
	 */
	public String getStageName() {
		if (m_stage == 0) return "";

		final int max_round = m_tab.getMaxRound();

		if (m_next_stage == null) {
			return "決勝";
		} else if (m_stage+1 == max_round) {
			return "準決勝 第" + m_tab.getMatchNo(this) + "試合";
		} else if (m_stage+2 == max_round) {
			return "準々決勝 第" + m_tab.getMatchNo(this) + "試合";
		} else {
			return (m_stage) + "回戦 第" + m_tab.getMatchNo(this) + "試合";
		}
	}

	/**
	 * Counts the team slots under this node, for example 4 for a round-2 match over two round-1
	 * matches.
	 */
	public int getTeamNum() {
		if (m_stage == 0) {
			return 1;
		} else {
			return m_up_stage.getTeamNum() + m_down_stage.getTeamNum();
		}
	}

	/**
	 * A result needs both sides resolved to a real team. A linked slot still waiting on its source
	 * match comes back from getTeamStage carrying its link and is rejected.
	 */
	public boolean canSetResult() {

		if (m_stage == 0) { return false; }

		if (m_tab.isAfterLotRound(m_stage)) { return false; }

		final Stage up_team_stage = m_up_stage.getTeamStage();
		if (up_team_stage == null ||
				(up_team_stage.m_winner_stage != null || up_team_stage.m_loser_stage != null)) {
			return false;
		}

		final Stage down_team_stage = m_down_stage.getTeamStage();
		if (down_team_stage == null ||
				(down_team_stage.m_winner_stage != null || down_team_stage.m_loser_stage != null)) {
			return false;
		}

		return true;
	}

	/**
	 * Clearing a result is refused once the next match, or the match fed by this one's loser link,
	 * is already decided. For a final, the match fed by the winner link is also checked.
	 */
	public boolean canSetNoGame() {

		if (m_stage == 0) return false;

		if (m_next_stage != null && m_next_stage.getWinner() != null) return false;
		if (m_loser_stage != null && m_loser_stage.getNextStage().getWinner() != null) return false;

		if (m_next_stage == null) {	// 決勝用
			return (m_winner_stage == null || m_winner_stage.getNextStage().getWinner() == null);
		} else {
			return true;
		}
	}

	/**
	 * Asked of a final: the offered slot is accepted if already linked to this final. Otherwise
	 * the final must be free, in another tab, and the link must not create a dependency loop.
	 */
	public boolean canSetWinner(Stage reappear_stage) {
		if (reappear_stage.getStage() == 0
				&& reappear_stage.m_winner_stage != null &&	reappear_stage.m_winner_stage.equals(this)) {
			return true;
		}

		if (reappear_stage == this) return false;

		if (m_next_stage != null) return false;

		if (m_winner_stage != null) return false;

		if (m_tab.equals(reappear_stage.m_tab)) return false;

		return !willDeadlock(reappear_stage);
	}

	public boolean canSetLoser(Stage reappear_stage) {
		if (reappear_stage.getStage() == 0
				&& reappear_stage.m_loser_stage != null &&	reappear_stage.m_loser_stage.equals(this)) {
			return true;
		}

		if (reappear_stage == this) return false;

		if (m_loser_stage != null) return false;

		Stage n_stage;
		// Rejects a slot that lies on this match's path to the final, and a match that lies on the
		// slot's own path, since either would make the loser feed its own bracket.
		for(n_stage = m_next_stage ; n_stage!=null; n_stage = n_stage.m_next_stage) {
			if (n_stage == reappear_stage) return false;
		}

		for(n_stage = reappear_stage.m_next_stage ; n_stage!=null; n_stage = n_stage.m_next_stage) {
			if (n_stage == this) return false;
		}

		return !willDeadlock(reappear_stage);
	}

	/**
	 * Only a team whose parent is above round 1 can be removed, because delStage needs at least
	 * one team to add. The parent must also still be undecided.
	 */
	public boolean canDel() {
		if (m_stage > 0) return false;

		if (m_next_stage.getStage() == 1) return false;	// 決勝戦ターミナルは非対応

		// 次ステージに勝者が登場しているかはどうするか。
		// 登場しているチームのteamnumが失われるとか。
		// 勝者が決まっている場合は、設定すべき勝者が不明となる...
		// つまり削除可能＝勝者未設定とする

		return m_next_stage.getWinner() == null;
	}

	/**
	 * Raising the round must keep it below the parent's round; equality would break the increasing
	 * order of rounds toward the final.
	 */
	public boolean canUpStage() {
		if (m_stage == 0) { return false; }
		if (m_stage == 10) { return false; }
		if (m_next_stage != null && m_stage+1 == m_next_stage.getStage()) { return false; }
		return true;
	}

	/**
	 * Lowering must keep this round above both children's rounds, so round 1 can never go down.
	 */
	public boolean canDownStage() {
		if (m_stage < 2) { return false; }	// minimam
		if (m_stage-1 == m_up_stage.getStage()) { return false; }	// reverse判定
		if (m_stage-1 == m_down_stage.getStage()) { return false; }	// reverse判定
		return true;
	}

	/**
	 * The final can never become a team. A match can only be collapsed into a team while nothing
	 * in its subtree, itself included, has a result.
	 */
	public boolean canSetTeamName() {
		if (m_next_stage == null) { return false; }

		if (m_stage == 0) return true;

		return !hasResult(this);
	}

	/**
	 * Recurses through the whole subtree and stops at team slots, which never have a winner.
	 */
	private boolean hasResult(Stage search_stage) {
		if (search_stage.getWinner() != null) {
			return true;
		}

		if (search_stage.getStage() == 0) {
			return false;
		}

		if (hasResult(search_stage.m_up_stage)) {
			return true;
		}
		if (hasResult(search_stage.m_down_stage)) {
			return true;
		}

		return false;
	}

	/**
	 * A slot can take a link only if its next match is undecided and at least one match in any tab
	 * would accept it as winner (finals only) or loser.
	 */
	public boolean canSetReappear(ArrayList<Tab> tab_list) {

		if (!canSetTeamName()) return false;

		if (m_next_stage.m_result != Result.NONE) return false;

		final int tab_num = tab_list.size();
		for (int cnt = 0; cnt < tab_num; ++cnt) {
			for (Stage search_stage : tab_list.get(cnt).getMatchList()) {
				if (search_stage.m_next_stage == null && search_stage.canSetWinner(this)) {
					return true;
				}
				if (search_stage.canSetLoser(this)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Looks through every team slot under this match. A loop is reported if a slot already waits
	 * on the loser of a match on reappear_stage's path upward, or on the winner of a final in
	 * reappear_stage's tab.
	 */
	private boolean willDeadlock(Stage reappear_stage) {
		if (m_stage == 0) {
			if (m_loser_stage != null) {
				// reappear_stage が自tab内から派生していないか
				if (m_loser_stage.m_tab.equals(reappear_stage.m_tab)) {
					Stage n_stage;
					for(n_stage = reappear_stage.m_next_stage ; n_stage!=null; n_stage = n_stage.m_next_stage) {
						if (m_loser_stage == n_stage) {
							return true;
						}
					}
				}
			} else if (m_winner_stage != null) {
				// Any final in the same tab sits above reappear_stage, so this case is rejected
				// without walking the path.
				return m_winner_stage.m_tab.equals(reappear_stage.m_tab);
			}
		} else if (m_up_stage.willDeadlock(reappear_stage)) {
			return true;
		} else if (m_down_stage.willDeadlock(reappear_stage)) {
			return true;
		}
		return false;
	}
}
