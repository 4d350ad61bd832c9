/*
 * Shows the hero status panel beside a side menu, and routes the menu and its sub-screens through
 * one listener. showMenu builds the menu once and pushes it onto the host. Picking an entry either
 * opens an inventory, equipment or skill screen, or hands save, load, settings or quit to the
 * game. Each sub-screen reports back here: a previous or select event runs its action, and a next
 * event drops the reference and pops it from the host. onPaint draws the hero's name, level,
 * experience, hp and mp bars, stats and money from game.players[0].
 */
package unnamed;

import app.ui.ImageLoader;
import app.ui.SelectionListener;
import app.ui.Widget;
import app.ui2.OptionList;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HeroStatusScreen extends Widget implements SelectionListener
{
	private ImageLoader host;
	private GameScreen game;
	private OptionList menu;
	private InventoryScreen inventory;
	private EquipScreen equipScreen;
	private SkillScreen skillScreen;
	private int panelX, panelY;

	/**
	 * Split into 9-by-9 tiles; icons 0 to 3 are drawn beside level, experience, hp and mp.
	 */
	private Image icons[] = ImageLoader.splitImage(ImageLoader.loadImage("/attribute.png"), 9, 9);

	/**
	 * 构造一个状态对话框。
	 *
	 * @param game 游戏画面
	 * @param host 画布
	 * @param width 宽度
	 * @param height 高度
	 */
	public HeroStatusScreen(GameScreen game, ImageLoader host, int width, int height)
	{
		this.host = host;

		this.game = game;

		setSize(width, height);
	}

	/**
	 * 显示菜单选项。
	 */
	final void showMenu()
	{
		// The menu is cached, so its option set follows inTown at the first call only.
		if (menu == null)
		{
			String options[];
			int values[];
			if (game.inTown)
			{
				options = new String[]{ "物品", "装备", "技能", "存档", "读档", "设置", "退出" };
				values = new int[]{ 0, 1, 2, 3, 4, 5, 6 };
			}
			else
			{
				options = new String[]{ "物品", "装备", "技能", "读档", "设置", "退出" };
				// The values stay keyed to actions, so leaving out saving (3) outside town does
				// not shift the cases in onPrevious.
				values = new int[]{ 0, 1, 2, 4, 5, 6 };
			}

			menu = new OptionList(0, 0, 60, height, null, options, values, host);
			menu.setListener(this);
			menu.setPosition(0, 0);
			menu.setHotkeys((byte) 0, (byte) 1);
			menu.hideFrame(false);
			markDirty(true);

			// The panel takes the width to the right of the menu and the full height.
			panelX = width - this.menu.getWidth();
			panelY = height;
		}
		host.setWidget(menu);
	}

	/**
	 * 打开物品面板。
	 */
	final void openInventory()
	{
		// Replaces any earlier inventory reference; this screen is its listener, so its events
		// come back to onPrevious and onNext.
		inventory = new InventoryScreen(game, host, width, height);
		inventory.setListener(this);
		inventory.setHotkeys((byte) 0, (byte) 1);
		host.setWidget(inventory);
	}

	//---------------------------------------------------------Widget

	public final void onPrevious(Widget sender)
	{
		if (sender == menu)
		{
			// Cases match the values arrays from showMenu, not list positions.
			switch (menu.getSelectedValue())
			{
				case 0:
					//显示物品菜单
					openInventory();
					break;
				case 1:
					//显示装备
					equipScreen = new EquipScreen(game, host, width, height);
					equipScreen.setListener(this);
					equipScreen.setHotkeys((byte) 0, (byte) 1);
					host.setWidget(equipScreen);
					break;
				case 2:
					//显示技能
					skillScreen = new SkillScreen(game, host, width, height);
					skillScreen.setListener(this);
					host.setWidget(skillScreen);
					break;
				case 3:
					//存档
					game.showSaveMenu();
					break;
				case 4:
					//读档
					game.showLoadMenu();
					break;
				case 5:
					//设置
					game.showSettingsMenu();
					break;
				case 6:
					// Quit forwards 7 to the game's menu handler.
					game.onMenuSelected((byte) 7);
					break;
			}
		}
		else if (sender == inventory)
		{
			inventory.useSelected();
		}
		else if (sender == equipScreen)
		{
			equipScreen.equip();
		}
		else if (sender == skillScreen)
		{
			skillScreen.close();
		}
	}

	public final void onNext(Widget sender)
	{
		if (sender == menu)
		{
			// Closing the menu pops it first, then tells the game this screen is done.
			host.popWidget();
			game.onNext(this);
		}
		else if (sender == inventory)
		{
			// Clearing the reference before popping stops later events from matching a closed
			// screen; the equipment and skill branches do the same.
			inventory = null;
			host.popWidget();
		}
		else if (sender == equipScreen)
		{
			equipScreen = null;
			host.popWidget();
		}
		else if (sender == skillScreen)
		{
			skillScreen = null;
			host.popWidget();
		}
	}

	public final void onSelect(Widget sender)
	{
		// Select acts the same as previous for every sender.
		onPrevious(sender);
	}

	public final boolean onPointer(int x, int y)
	{
		return false;
	}

	public final void onKeyAction(int key)
	{
	}

	public final void onPaint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, width, height);

		// Until showMenu has run, only the black background is drawn.
		if (menu != null)
		{
			// Text and icons use anchor 20, Graphics.TOP | Graphics.LEFT, so x and y are top-left
			// corners.
			int x = menu.getWidth() + Widget.borderX, y = 0 + Widget.borderY;

			Widget.drawFrame(menu.getWidth(), 0, panelX, panelY, g);

			final Actor hero = game.players[0];

			//显示名字
			ImageLoader.drawOutlinedString(hero.name, x, y, 0xffffff, 0, 20, g);
			y += ImageLoader.fontHeight + 1;
			// Printed after the slash, so exp 40 against a result of 100 shows 40/100.
			int experience = hero.expForNextLevel();

			//等级
			g.drawImage(icons[0], x, y, 20);
			x += icons[0].getWidth() + 1;
			// drawNumbers returns the right edge of the text, so the icon and value pairs run on in
			// one row.
			x = game.drawNumbers(hero.level + "", x, y, 0, 13, 20) + 1;

			//经验
			g.drawImage(icons[1], x, y, 20);
			x += icons[1].getWidth() + 1;
			x = game.drawNumbers(hero.exp + "/" + experience, x, y, 0, 13, 20) + 1;

			// Starts a new row back at the panel's left edge.
			x = menu.getWidth() + Widget.borderX;
			y++;

			int lifeMax = hero.getMaxHp(), mpMax = hero.getMaxMp();

			//显示血蓝
			y += 8;
			g.drawImage(icons[2], x, y, 20);
			game.drawNumbers(hero.hp + "/" + lifeMax, x + icons[2].getWidth() + 1, y, 0, 13, 20);
			y += 7;
			// Percent of max hp, 0 to 100; hp 37 of 150 gives 3700 / 150 = 24. A max of 0 throws.
			drawBar(x, y, hero.hp * 100 / lifeMax, 4, 0xF19B8E, 0xff0000, g);

			y += 8;
			g.drawImage(icons[3], x, y, 20);
			game.drawNumbers(hero.mp + "/" + mpMax, x + icons[3].getWidth() + 1, y, 0, 13, 20);
			y += 7;
			// Uses the same percent scale as hp, but a max of 0 draws an empty bar instead of
			// dividing by zero.
			drawBar(x, y, mpMax == 0 ? 0 : hero.mp * 100 / mpMax, 4, 0x93DBFF, 0x00aa, g);

			//显示属性
			y += 8;
			g.setColor(0xffffff);
			g.drawString("攻击: " + game.players[0].getAttack(), x, y, 20);
			y += ImageLoader.fontHeight + 1;
			g.drawString("防御: " + game.players[0].getDefense(), x, y, 20);
			y += ImageLoader.fontHeight + 1;
			g.drawString("力量: " + game.players[0].getStrength(), x, y, 20);
			y += ImageLoader.fontHeight + 1;
			g.drawString("体质: " + game.players[0].getConstitution(), x, y, 20);
			y += ImageLoader.fontHeight + 1;
			g.drawString("智力: " + game.players[0].getIntelligence(), x, y, 20);
			y += ImageLoader.fontHeight + 1;
			g.drawString("敏捷: " + game.players[0].getSpeed(), x, y, 20);
			y += ImageLoader.fontHeight + 1;
			g.drawString("金钱: " + game.itemCounts[0], x, y, 20);
		}
	}

	/**
	 * current is a percent from 0 to 100, as computed in onPaint.
	 */
	private static void drawBar(int x, int y, int current, int height, int bodyColor, int foreColor, Graphics g)
	{
		ImageLoader.drawGauge(bodyColor, foreColor, x, y, current, height, 0, 0, false, g);
	}


}
