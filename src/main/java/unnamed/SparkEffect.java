/*
 * Runs one of three particle modes, chosen by calling beginArc, beginBurst or beginDissolve; each
 * sets draw layer 1 and the phase, and update and draw then branch on that phase. Until one of
 * them is called, phase stays 0 and update and draw do nothing. The shared time field drives the
 * sway angle in mode 1, the frame in mode 2, and the disc size and lifetime in mode 3.
 */
package unnamed;

/** Particle effect with three modes: rising sprite, fading sprite and a shrinking disc. */
public final class SparkEffect extends PhysicsBody {
    private int phase = 0; // 1=rising, 2=fading, 3=flying disc
    private int color = 0; // fill color of the disc

    public SparkEffect(GameWorld w, SpriteSheet sheet, long x, long y) {
        super(w, sheet, x, y);
    }

    protected final void beginArc(long direction, long speed) {
        setLayerPosition(1, this.originX, this.originY);
        this.phase = 1;
        if (direction < 0) {
            // Starting at 32768 puts the sway angle at 180 degrees (32768 * 360 / 65536), so the
            // sway mirrors that of a time-0 start.
            time = 32768L;
        } else {
            time = 0;
        }
        this.velY = speed;
    }

    protected final void beginBurst() {
        setLayerPosition(1, this.originX, this.originY);
        this.phase = 2;
    }

    protected final void beginDissolve(long speed, int angle, int color) {
        setLayerPosition(1, this.originX, this.originY);
        applyForce(speed, angle);
        this.phase = 3;
        this.color = color;
    }

    protected final void update(long dt) {
        switch (phase) {
            case 1:
                time += dt;
                // Here velY gains 10485760 per 65536 of time, the opposite sign to the pull in
                // mode 3.
                velY += 10485760L * dt >> 16;
                posY += (velY * dt) >> 16;
                // Removed as soon as world.getFlags at its position lacks bit 0x40.
                if ((world.getFlags(posX, posY) & 0x40) == 0) {
                    scheduleRemoval();
                    return;
                }
                break;
            case 2:
                time += dt;
                // Ending at 18022 keeps the frame index 21 + time * 3 / 18022 within 21 to 23.
                if (time >= 18022L) {
                    scheduleRemoval();
                    return;
                }
                break;
            case 3:
                velY -= 13981013L * dt >> 16;
                posX += (velX * dt) >> 16;
                posY += (velY * dt) >> 16;
                // A true result leaves at once, so time no longer advances.
                if (removeIfInSolid())
                    return;
                time += dt;
                if (time >= 131072L) {
                    scheduleRemoval();
                }
                break;
        }
    }

    protected final void draw(Painter g, int dw, int dh) {
        switch (phase) {
            case 1:
                // 360 degrees per 65536 of time, swaying up to 524288 to either side.
                GameWorld.drawSprite(g, sheet, this.posX + (524288L * Trig.sin((int) (time * 360L / 65536L)) >> 16), this.posY, dw, dh,
                        24, 72);
                break;
            case 2:
                GameWorld.drawSprite(g, sheet, this.posX, this.posY, dw, dh,
                        21 + (int) (time * 3L / 18022L), 72);
                break;
            case 3:
                g.setColor(color);
                // The disc shrinks linearly from 524288 to 0 over its 131072 lifetime; e.g. at
                // time 65536 it is 262144.
                long size = 524288L - time * 524288L / 131072L;
                GameWorld.drawEllipse(g, posX, posY, size, size, dw, dh);
                break;
        }
    }
}
