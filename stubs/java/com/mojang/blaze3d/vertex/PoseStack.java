// Stand-in for Mojang's com.mojang.blaze3d.vertex.PoseStack: a stack of 2D/3D poses made of a translation and a
// per-axis scale (all that the callers use), so a recording GuiGraphics can report where things were drawn.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    /** One pose: a point p maps to (p * scale + translation) per axis. */
    public static final class Pose {
        public float tx, ty, tz;
        public float sx = 1F, sy = 1F, sz = 1F;

        Pose copy() {
            var copy = new Pose();
            copy.tx = tx; copy.ty = ty; copy.tz = tz;
            copy.sx = sx; copy.sy = sy; copy.sz = sz;
            return copy;
        }

        public float transformX(float x) { return x * sx + tx; }

        public float transformY(float y) { return y * sy + ty; }
    }

    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Pose());
    }

    public void pushPose() {
        poses.push(poses.peek().copy());
    }

    public void popPose() {
        if (poses.size() == 1) throw new IllegalStateException("Pose stack underflow");
        poses.pop();
    }

    public void translate(float x, float y, float z) {
        Pose pose = poses.peek();
        pose.tx += x * pose.sx;
        pose.ty += y * pose.sy;
        pose.tz += z * pose.sz;
    }

    public void scale(float x, float y, float z) {
        Pose pose = poses.peek();
        pose.sx *= x;
        pose.sy *= y;
        pose.sz *= z;
    }

    public Pose last() { return poses.peek(); }
}
