/*
 * Holds the game's Chinese UI strings in one indexed table and exposes chosen entries as named
 * constants and menu arrays. Constants take their values from strings by index, so reordering the
 * table changes every label after the moved entry. drawText sets the font on the Graphics before
 * drawing, and that font stays set for later draws on the same Graphics.
 */
package com.jaldania.balls;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class Texts {
	/**
	 * Entries are picked by position only; the trailing numbers in the comments mark those
	 * positions.
	 */
	private static String[] strings = {
			"准备开始！", //0
			"没有可移动的了！",
			"游戏结束！",
			"游戏结束", //3
			"得分",
			"",
			"", //6
			"",
			"错误",
			"请等待", //9
			"加载，请稍后…",
			"", //11
			"",
			"", //13
			"确定", //14
			"取消",
			"是", //16
			"否",
			"选择", //18
			"后退",
			"保存", //20
			"帮助",
			"退出", //22
			"购买",
			"复位", //24
			"菜单",
			"你确定要把最高分还原吗？", //26
			"游戏目标", //27
			"游戏模式", //28
			"游戏控制", //29
			"得分规则", //30
			"支持", //31
			"帮助", //32
			"失败-开始", //33
			"退出", //34
			"你确定要退出吗?", //35
			"关于", //36
			"试玩结束", //37
			"", //38
			"音效开启", //39
			"", //40
			"", //41
			"选项", //42
			"继续", //43
			"帮助", //44
			"退出", //45
			"游戏暂停",//46
			"暂停",//47
			"。",//48
			"。",//49
			"再继续",//50
			"按确定键再继续",//51
			"高分榜", //52
			"更多精彩游戏\n尽在游戏频道\nwap.gamechannel.example", //53
			"更多游戏" //54
	};

	/**
	 * These fields are assigned in order after strings, so each index must exist when its field is
	 * read.
	 */
	public static final String gameOver = strings[3];
	public static final String score = strings[4];
	
	public static final String help = strings[32];
	public static final String exit = strings[34];
	public static final String exitConfirm = strings[35];
	public static final String about = strings[36];
	public static final String soundOn = strings[39];
	public static final String options = strings[42];
	/**
	 * These three are private and reach callers only through the menu arrays below.
	 */
	private static String resume = strings[43];
	private static String helpLabel = strings[44];
	private static String quitLabel = strings[45];
	public static final String paused = strings[46];
	public static final String highScores = strings[52];
	public static final String moreGamesText = strings[53];
	public static final String moreGames = strings[54];
		
	/**
	 * Entry order is menu order, so a selection index maps to resume, options, help, then quit.
	 */
	public static final String[] menuItems = { resume, options, helpLabel, quitLabel };
	/**
	 * Same as menuItems with a retry entry inserted before quit, which moves quit to index 4.
	 */
	public static final String[] retryMenuItems = { resume, options, helpLabel, "重试", quitLabel };
	public static final String[] soundMenuItems = { soundOn };
	
	/**
	 * The topics line up with helpTexts by index: goal, modes, controls, scoring.
	 */
	public static final String[] helpTopics = {strings[27], strings[28], strings[29], strings[30]};
	
	public static final String[] modeNames = { "时间模式", "经典模式", "无尽模式"};
	/**
	 * Four texts, one per helpTopics entry in the same order; the mode text uses newline-separated
	 * sections.
	 */
	public static final String[] helpTexts = {
		"对调相邻的能量核，当三个及三个以上的同类能量核横向或者纵向排列在一起时就可以将它们消去。",
		"时间模式\n时间模式中屏幕上方的时间槽会逐渐减少，玩家需要不断消除能量核来增加时间，当时间槽填满后即可过关，而如果时间全部耗尽则游戏结束，如果玩家没有可移动的能量核游戏会自动刷新棋盘。\n\n经典模式\n经典模式中屏幕上方会有一条能量槽，玩家需要不断消除能量核将其填满才能过关，此模式中不限时间，但是如果玩家没有可移动的能量核游戏将会结束。\n\n解谜模式\n玩家需要在限定的步数内消除所有能量核，否则游戏结束。\n\n无尽模式\n无尽模式需要在打通时间模式后解锁，但是其中没有任何限制，当玩家取得一定的分数后将会获得不同的称号，请努力争取吧！",
		
		"用方向键或数字键“2、4、6、8”来移动光标。按确定键或“5”键选定一个能量核，然后使用方向键来和临近的能量核交换位置。“*、0、#”键可使用屏幕下方的三种道具，其中蓝宝石可提示能够移动的能量核，红宝石为随机消除能量核，青色宝石为随即消除某种颜色的能量核。左软键可暂停游戏并调出菜单。",
		"消去3个或者3个以上的能量核可以获得分数，一次性消除4个能量核可随机获得一个炸弹或者横向消除装置，一次性消除5个或以上的能量核可以获得十字激光武器。\n\n连续消除2次以上时开始计算连击，每次连击得分x1.5倍，超过5次连击得分将x2倍。"
	};

	/**
	 * The font is left set on g after the call.
	 */
	public static void drawText(Font font, Graphics g, String text, int x, int y, int anchor) {
		g.setFont(font);
		g.drawString(text, x, y, anchor);
	}
}
