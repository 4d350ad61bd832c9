package unnamed;

import java.io.DataInputStream;

/**
 * A map unit that can be turned toward something temporarily and then restored exactly.
 */
public final class TurnHero extends Actor {
    private int savedFacing;
    private int savedFrameDelay;
    private int savedFrame;
    private boolean savedAutoMove;
    private byte savedState;

    public TurnHero(String name, byte id, byte spriteSet, byte tileX, byte tileY, byte facing, boolean autoMove, boolean initAnims) {
        // The initAnims argument is not used; the animations are always set up.
        super(id, name, spriteSet, tileX, tileY, facing, (byte)1, true);
        this.autoMove = autoMove;
        this.moveSpeed = 2;
        this.moveRange = 2;
    }

    public final void loadState(DataInputStream stream) {
    }

    /**
     * Saves facing, animation speed, frame, autoMove and state, then faces the unit according to
     * direction with movement stopped. A second call before endTalk overwrites the saved state.
     * Invisible units are left untouched.
     */
    public final void turnTo(int direction) {
        if (this.visible) {
            this.savedFacing = this.facing;
            this.savedFrameDelay = (int) this.frameDelay;
            this.savedFrame = this.currentAnim.currentFrame;
            this.savedAutoMove = this.autoMove;
            this.savedState = this.state;
            int newFacing = 0;
            // The direction codes map to facing codes as 0 to 1, 1 to 0, 2 to 3 and 3 to 2. Any
            // other value faces 0.
            switch(direction) {
            case 0:
                newFacing = 1;
                break;
            case 1:
                newFacing = 0;
                break;
            case 2:
                newFacing = 3;
                break;
            case 3:
                newFacing = 2;
                break;
            default:
                break;
            }

            this.setFacing(newFacing);
            this.autoMove = false;
            this.state = 0;
        }
    }

    /**
     * Undoes turnTo using the values it saved. It must be paired with that call, or it restores
     * stale or default values.
     */
    public final void endTalk() {
        if (this.visible) {
            this.setFacing(this.savedFacing);
            this.frameDelay = this.savedFrameDelay;
            this.currentAnim.currentFrame = (byte)this.savedFrame;
            this.autoMove = this.savedAutoMove;
            this.state = this.savedState;
        }

    }
}
