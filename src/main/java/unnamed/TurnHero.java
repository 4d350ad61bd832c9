package unnamed;

import java.io.DataInputStream;

/**
 * A map unit that can be turned toward something temporarily and then restored exactly.
 */
public final class TurnHero extends Actor {
    private int savedMode;
    private int savedSpeed;
    private int savedFrame;
    private boolean savedFlag;
    private byte savedByte;

    public TurnHero(String name, byte id, byte tileX, byte tileY, byte width, byte height, boolean isPlayer, boolean active) {
        // The isPlayer flag is stored as autoMove; the active argument is not used.
        super(id, name, tileX, tileY, width, height, (byte)1, true);
        this.autoMove = isPlayer;
        this.moveSpeed = 2;
        this.moveRange = 2;
    }

    public final void readFrom2(DataInputStream stream) {
    }

    /**
     * Despite its name, this saves facing, animation speed, frame, autoMove and state, then faces
     * the unit according to direction with movement stopped. A second call before resetAnimation
     * overwrites the saved state. Invisible units are left untouched.
     */
    public final void canMove(int direction) {
        if (this.visible) {
            this.savedMode = this.facing;
            this.savedSpeed = (int) this.frameDelay;
            this.savedFrame = this.currentAnim.currentFrame;
            this.savedFlag = this.autoMove;
            this.savedByte = this.state;
            int mode = 0;
            // The direction codes map to facing codes as 0 to 1, 1 to 0, 2 to 3 and 3 to 2. Any
            // other value faces 0.
            switch(direction) {
            case 0:
                mode = 1;
                break;
            case 1:
                mode = 0;
                break;
            case 2:
                mode = 3;
                break;
            case 3:
                mode = 2;
                break;
            default:
                break;
            }

            this.setFacing(mode);
            this.autoMove = false;
            this.state = 0;
        }
    }

    /**
     * Undoes canMove using the values it saved. It must be paired with that call, or it restores
     * stale or default values.
     */
    public final void resetAnimation() {
        if (this.visible) {
            this.setFacing(this.savedMode);
            this.frameDelay = this.savedSpeed;
            this.currentAnim.currentFrame = (byte)this.savedFrame;
            this.autoMove = this.savedFlag;
            this.state = this.savedByte;
        }

    }
}
