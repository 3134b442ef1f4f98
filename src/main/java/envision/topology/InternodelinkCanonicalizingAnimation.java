package envision.topology;

import envision.DisplayPanel;
import envision.RenderingContext;
import envision.animation.Animation;
import envision.animation.Animator;

import java.awt.Color;
import java.awt.Point;

/**
 * Animation between regular and canonical representation of an inter-node link.
 * 
 * Runs in its own thread, once {@link #start()} is called: a growth phase, followed by a fading
 * phase.
 */
public class InternodelinkCanonicalizingAnimation extends Thread {

	private final float preNodeSize;
	private final Point preNode1Center;
	private final Point preNode2Center;
	private final float postNodeSize;
	private final Point postNode1Center;
	private final Point postNode2Center;

	/** Animation overlay panel */
	private final DisplayPanel animationPane = new DisplayPanel();

	/** sequencer */
	private final Animator animator = new Animator(animationPane, 50);

	public InternodelinkCanonicalizingAnimation(float preNodeSize, Point preNode1Center, Point preNode2Center,
			float postNodeSize, Point postNode1Center, Point postNode2Center) {

		this.preNodeSize = preNodeSize;
		this.preNode1Center = preNode1Center;
		this.preNode2Center = preNode2Center;
		this.postNodeSize = postNodeSize;
		this.postNode1Center = postNode1Center;
		this.postNode2Center = postNode2Center;

		// A fully transparent background so only the drawn shapes cover what lies underneath.
		animationPane.setBackground(new Color(0, 0, 0, 0));
	}

	@Override
	public void run() {

		animationStarted();

		// The growth phase: an 800 ms ramp of a 1000 ms run, then held at full size for 200 ms.
		Animator.AnimationTask growAnimation = animate(800, 200, false);
		try {
			growAnimation.awaitForFinish();
		} catch (InterruptedException e) {
		}

		// The fade phase: with no initial pause easedRatio stays at 1, so only the alpha changes.
		Animator.AnimationTask shrinkAnimation = animate(0, 500, true);
		growthCompleted();

		try {
			shrinkAnimation.awaitForFinish();
		} catch (InterruptedException e) {
		}

		animationEnd();
	}

	/** Starts a grow (shrink=false) or fading (shrink=true) animation. */
	private Animator.AnimationTask animate(final int initialPause, final int animationTime, final boolean shrink) {

		Animation.TimeLimited nodeAnimation = new Animation.TimeLimited(System.currentTimeMillis(),
				initialPause + animationTime) {

			@Override
			protected void draw(RenderingContext renderingContext) {

				// The alpha is clamped to 0, because the ratio can pass 1 before the animation
				// expires.
				int alpha = shrink ? Math.max(0, (int) (127 * (1 - computeRatio()))) : 127;
				renderingContext.graphics.setColor(new Color(127, 127, 127, alpha));

				// interpolation:

				float st = easedRatio();

				Point p1 = interpolate(preNode1Center, postNode1Center, st);
				Point p2 = interpolate(preNode2Center, postNode2Center, st);
				drawConnector(renderingContext, p1, p2, st);
				drawNode(renderingContext, p1, st);
				drawNode(renderingContext, p2, st);
			}

			/** Draws connector line between given points. */
			private void drawConnector(RenderingContext renderingContext, Point p1, Point p2, float st) {
				int dx = p2.x - p1.x;
				int dy = p2.y - p1.y;
				double totalLength = Math.sqrt(dx * dx + dy * dy);
				Point center = new Point((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
				// Shortens the line by one diameter so it stops at the node rims. Points that
				// coincide give a length of 0 and a NaN ratio.
				double ratio = (totalLength - diameter(st)) / totalLength;
				renderingContext.graphics.drawLine((int) (center.x - dx * ratio / 2), (int) (center.y - dy * ratio / 2),
						(int) (center.x + dx * ratio / 2), (int) (center.y + dy * ratio / 2));
			}

			/** Draws node at given point. */
			private void drawNode(RenderingContext renderingContext, Point p, float st) {
				int diameter = diameter(st);
				renderingContext.graphics.fillOval(p.x - diameter / 2, p.y - diameter / 2, diameter, diameter);
			}

			/** Interpolates inside the { from, to } range. */
			private Point interpolate(Point from, Point to, float s) {
				float xf = from.x + (to.x - from.x) * s;
				float yf = from.y + (to.y - from.y) * s;
				return new Point((int) xf, (int) yf);
			}

			/** The node diameter, based on current status. */
			private int diameter(float st) {
				return (int) (preNodeSize + (postNodeSize - preNodeSize) * st);
			}

			/** The current animation status, after applying an easing, given the initial phase. */
			private float easedRatio() {

				double x = computeRatio();
				// For example, with 800 and 200 this gives 0.8, the share of time spent moving.
				double initialStatus = (double) initialPause / (initialPause + animationTime);
				// Also true when initialPause is 0, where the ratio is 0, so there is no division
				// by zero.
				if (x >= initialStatus) {
					return 1;
				}
				x /= initialStatus;
				// quartic:
				return (float) (x * x * x * x);
			}
		};
		return animator.animate(nodeAnimation);
	}

	/** Returns the overlay panel */
	public DisplayPanel getAnimationPane() {
		return animationPane;
	}

	/*******************************************************************************************
	 * Callbacks.
	 ******************************************************************************************/

	/** Called when animation is starting up. */
	protected void animationStarted() {
	}

	/**
	 * Called when growth finishes. If you need to update your view after incremental component installation, do it here.
	 */
	protected void growthCompleted() {
	}

	/** Called when animation finishes. */
	protected void animationEnd() {
	}
}
