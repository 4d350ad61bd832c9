/*
 * An Actor built either from a stream or from an id, name and state array; both constructors then
 * set movement and frame timing from GameScreen.settings[4].
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class SpecialUnit extends Actor
{
	public SpecialUnit(DataInputStream in, boolean enemy) throws IOException
	{
		super(in, (byte) 0, enemy);
		resetAnimation();
	}

	public SpecialUnit(byte id, String name, byte kind, byte state[], boolean enemy)
	{
		super(id, name, kind, (byte)0, (byte)0, (byte)0, (byte)0, enemy);
		this.level = 1;

		//初始职业
		this.classId = state[0];
		//初始装备
		this.equipped = new byte[4];

		// The last state entry is the starting equipment id, so the array needs at least one
		// element.
		addEquip(state[state.length - 1]);
		applyLevelUp(state);

		resetAnimation();
	}

	//重设动画
	public final void resetAnimation()
	{
		// Setting 1 gives moveSpeed 4 and 120 ms frames; setting 2 gives moveSpeed 8 and 70 ms
		// frames.
		moveSpeed = 4 * GameScreen.settings[4];
		animStep = GameScreen.settings[4];
		//动画的速度
		if (GameScreen.settings[4] == 1)
		{
			frameDelay = 120;
		}
		else
		{
			frameDelay = 70;
		}
	}

	public final void loadState(DataInputStream dis) throws IOException
	{
		super.readFrom(dis);
	}
}
