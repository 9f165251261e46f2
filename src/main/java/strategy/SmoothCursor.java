/*
 * Tracks a cursor's tile position, clamped to the world bounds, and a pixel position that glides
 * toward it. moveTo and deltaForward set a new target, and snapTo jumps straight there. animate
 * must be called each frame to move the pixel position by up to speed pixels per axis.
 */
package strategy;

class SmoothCursor {

    int speed = 15; //pixels
    int currentX = 0;
    int currentY = 0;
    int tilex = 0;
    int tiley = 0;
    int targetX = 0;
    int targetY = 0;
    boolean scrolling = false;

    public SmoothCursor() {
    }

    /**
     * Moves relative to the current tile. At tile 0 with i = -1, the cursor stays at 0.
     */
    public final void deltaForward(final int i, final int j) {
        tilex += i;
        tiley += j;
        tilex = Math.max(0, Math.min(tilex, GameScreen.world_w - 1));
        tiley = Math.max(0, Math.min(tiley, GameScreen.world_h - 1));
        // The pixel target is the tile index times the tile frame size from GameScreen.tiles.
        targetX = tilex * GameScreen.tiles.frameWidth;
        targetY = tiley * GameScreen.tiles.frameHeight;
        scrolling = true;
    }

    public final void moveTo(final int x, final int y) {
        tilex = Math.max(0, Math.min(x, GameScreen.world_w - 1));
        tiley = Math.max(0, Math.min(y, GameScreen.world_h - 1));
        targetX = tilex * GameScreen.tiles.frameWidth;
        targetY = tiley * GameScreen.tiles.frameHeight;
        scrolling = true;
    }

    public final void snapTo(final int x, final int y) {
        moveTo(x, y);
        currentX = targetX;
        currentY = targetY;
    }

    /**
     * Each axis moves speed pixels and is clamped so it never overshoots. With current 0, target
     * 24 and speed 15, x goes to 15 and then 24. scrolling clears on the call after arrival.
     */
    protected final void animate() {
        if ( !scrolling) {
            return;
        }
        if (currentX == targetX && currentY == targetY) {
            scrolling = false;
            return;
        }
        if (currentX != targetX) {
            if (currentX < targetX) {
                currentX += speed;
                if (currentX > targetX) {
                    currentX = targetX;
                }
            } else {
                currentX -= speed;
                if (currentX < targetX) {
                    currentX = targetX;
                }
            }
        }
        if (currentY != targetY) {
            if (currentY < targetY) {
                currentY += speed;
                if (currentY > targetY) {
                    currentY = targetY;
                }
            } else {
                currentY -= speed;
                if (currentY < targetY) {
                    currentY = targetY;
                }
            }
        }
    }

}
