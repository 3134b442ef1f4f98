package envision.animation;

import envision.DisplayPanel;
import envision.GraphicsStateGuard;
import envision.LineDisplayUnit;
import envision.PathDisplayUnit;
import envision.Positionable;
import envision.RectangularDisplayUnit;
import envision.RenderingContext;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Handles animation display.
 */
public class Animator implements DisplayPanel.ExtendedRenderer {

	private final DisplayPanel panel;

	/** manages one or more animations tasks started at the same time. */
	public static class AnimationTask {

		/**
		 * Tasks never own the timer; every add and stop goes through the animator so the shared
		 * list stays consistent.
		 */
		private final Animator animator;
		private final List<Animation> animations = new ArrayList<Animation>();

		AnimationTask(Animator animator) {
			this.animator = animator;
		}

		synchronized void add(Animation animation) {
			animations.add(animation);
			// Registration happens while holding the task lock and then the animator lock, in that
			// order.
			animator.startAnimation(animation);
		}

		/**
		 * Copying lets stop and awaitForFinish run without holding the task lock while calling
		 * into the animator.
		 */
		private synchronized List<Animation> snapshot() {
			return new ArrayList<Animation>(animations);
		}

		/** Stop the animation task. */
		public void stop() {
			for (Animation animation : snapshot()) {
				// Animations already removed by expiry are skipped by stopAnimation, so stopping a
				// finished task does nothing.
				animator.stopAnimation(animation);
			}
		}

		/** Wait until all animations associated with this task have finished. */
		public void awaitForFinish() throws InterruptedException {
			// Waits on each animation in turn; the total wait is that of the slowest, since they
			// run concurrently.
			for (Animation animation : snapshot()) {
				animation.awaitRelease();
			}
		}
	}

	private final List<Animation> animations = new LinkedList<Animation>();
	/**
	 * One thread serves every animation, so a slow draw step delays expiry and repaint for all of
	 * them. It is a daemon thread, so an animator that is no longer used does not keep the program
	 * alive.
	 */
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * Non-null exactly while at least one animation is registered; guarded by this.
	 */
	private ScheduledFuture timerFuture = null;
	private final int refreshInterval;

	/**
	 * Initializes this Animator.
	 * 
	 * @param pane
	 *            the pane which will be used for animations
	 * @param refreshInterval
	 *            duration between refreshes in milliseconds
	 */
	public Animator(DisplayPanel pane, int refreshInterval) {
		panel = pane;
		this.refreshInterval = refreshInterval;
		// The panel is assigned before the check, but the exception still prevents a half-built
		// animator from escaping.
		if (panel == null) {
			throw new IllegalArgumentException();
		}
	}

	/** Stops all running animations. */
	public synchronized void stop() {
		// Holds the animator lock for the whole sweep, so no animation can be added halfway
		// through.
		removeAll();
	}

	/**
	 * Returns true iff no animation is currently running.
	 */
	public synchronized boolean isStopped() {
		return count() == 0;
	}

	/***********************************************************************************************
	 * Methods for creating animations.
	 **********************************************************************************************/

	/**
	 * Runs a 'rounding arrow' animation for given display unit.
	 * 
	 * @param display
	 *            the node display unit
	 * @param color
	 *            the arrow color
	 * @param offset
	 *            the arrow offset
	 * @param arrowSize
	 *            border of the arrowhead, in pixels
	 * @param roundingTime
	 *            duration of one lap in milliseconds
	 */
	public AnimationTask animateRoundingArrow(RectangularDisplayUnit display, Color color, float offset, int arrowSize,
			int roundingTime) {
		// A single unit becomes a one-element list; a null display would reach the animation
		// constructor unchanged.
		return animateRoundingArrows(Arrays.asList(display), color, offset, arrowSize, roundingTime);
	}

	/**
	 * Runs a 'rounding arrow' animation for given display units.
	 * 
	 * @param displays
	 *            the node display units
	 * @param color
	 *            the arrow color
	 * @param offset
	 *            the arrow offset
	 * @param arrowSize
	 *            border of the arrowhead, in pixels
	 * @param roundingTime
	 *            duration of one lap in milliseconds
	 */
	public AnimationTask animateRoundingArrows(Collection<? extends RectangularDisplayUnit> displays, Color color,
			float offset, int arrowSize, int roundingTime) {

		AnimationTask task = new AnimationTask(this);
		// An empty collection yields a task with no animations, and the timer is never started.
		for (RectangularDisplayUnit display : displays) {
			task.add(new Animation.RoundingArrow(display, color, offset, arrowSize, roundingTime));
		}
		return task;
	}

	/**
	 * Runs an 'attenuation ripple' animation for given display unit.
	 * 
	 * @param display
	 *            the node display unit
	 * @param lastingTime
	 *            milliseconds
	 * @param color
	 *            ripple color
	 * @param rippleSize
	 *            the ripple size
	 */
	public AnimationTask animateAttenuationRipple(RectangularDisplayUnit display, int lastingTime, Color color,
			float rippleSize) {
		return animateAttenuationRipples(Arrays.asList(display), lastingTime, color, rippleSize);
	}

	/**
	 * Runs an 'attenuation ripple' animation for given display units.
	 * 
	 * @param displays
	 *            the node display units
	 * @param lastingTime
	 *            milliseconds
	 * @param color
	 *            ripple color
	 * @param rippleSize
	 *            the ripple size
	 */
	public AnimationTask animateAttenuationRipples(Collection<? extends RectangularDisplayUnit> displays,
			int lastingTime, Color color, float rippleSize) {

		// One start time shared by all units keeps their ripples in phase.
		long startTime = System.currentTimeMillis();
		AnimationTask task = new AnimationTask(this);
		for (RectangularDisplayUnit display : displays) {
			task.add(new Animation.AttenuationRipple(display, startTime, lastingTime, color, rippleSize));
		}
		return task;
	}

	/**
	 * Runs a 'moving dot' animation for given line.
	 * 
	 * @param line
	 *            the link display unit
	 * @param moveDirection
	 *            the move direction
	 * @param lastingTime
	 *            duration of one run of the dot in milliseconds
	 * @param color
	 *            the dot color
	 * @param radius
	 *            the dot radius
	 */
	public AnimationTask animateMovingDot(LineDisplayUnit line, Animation.MoveDirection moveDirection, int lastingTime,
			Color color, int radius) {
		return animateMovingDots(Arrays.asList(line), moveDirection, lastingTime, color, radius);
	}

	/**
	 * Runs a 'moving dot' animation for given lines.
	 * 
	 * @param lines
	 *            the link display units
	 * @param moveDirection
	 *            the move direction
	 * @param lastingTime
	 *            duration of one run of the dot in milliseconds
	 * @param color
	 *            the dot color
	 * @param radius
	 *            the dot radius
	 */
	public AnimationTask animateMovingDots(Collection<? extends LineDisplayUnit> lines,
			Animation.MoveDirection moveDirection, int lastingTime, Color color, int radius) {

		// Taken once before the loop so every dot on every line moves in step.
		long startTime = System.currentTimeMillis();
		AnimationTask task = new AnimationTask(this);
		for (LineDisplayUnit line : lines) {
			// Endpoints are read from the line here, so the dot follows whatever Positionable
			// objects the line holds.
			task.add(new Animation.MovingDot(line.getPoint1(), line.getPoint2(), moveDirection, startTime, lastingTime,
					color, radius));
		}
		return task;
	}

	/**
	 * Runs a 'growing arrow' animation for marking given nodes.
	 * 
	 * @param src
	 *            the source display unit you are marking link point from
	 * @param dst
	 *            the target display unit you are marking link point to
	 * @param direction
	 *            see {@link Animation.MoveDirection}
	 * @param lastingTime
	 *            milliseconds
	 * @param color
	 *            the arrow color
	 * @param arrowSize
	 *            border of the arrowhead, in pixels
	 */
	public AnimationTask animateGrowingArrow(Positionable src, Positionable dst, Animation.MoveDirection direction,
			int lastingTime, Color color, int arrowSize) {

		long startTime = System.currentTimeMillis();
		AnimationTask task = new AnimationTask(this);
		task.add(new Animation.GrowingArrow(src, dst, direction, startTime, lastingTime, color, arrowSize));
		return task;
	}

	/**
	 * Runs a 'moving arrow' animation for given line.
	 * 
	 * @param line
	 *            the link display unit
	 * @param moveDirection
	 *            the move direction
	 * @param lastingTime
	 *            duration of one run of the arrow in milliseconds
	 * @param color
	 *            the arrow color
	 * @param arrowSize
	 *            size of the arrow
	 */
	public AnimationTask animateMovingArrow(LineDisplayUnit line, Animation.MoveDirection moveDirection,
			int lastingTime, Color color, int arrowSize) {
		return animateMovingArrows(Arrays.asList(line), moveDirection, lastingTime, color, arrowSize);
	}

	/**
	 * Runs a 'moving arrow' animation for given lines.
	 * 
	 * @param lines
	 *            the link display units
	 * @param moveDirection
	 *            the move direction
	 * @param lastingTime
	 *            duration of one run of the arrow in milliseconds
	 * @param color
	 *            the arrow color
	 * @param arrowSize
	 *            size of the arrow
	 */
	public AnimationTask animateMovingArrows(Collection<? extends LineDisplayUnit> lines,
			Animation.MoveDirection moveDirection, int lastingTime, Color color, int arrowSize) {

		long startTime = System.currentTimeMillis();
		AnimationTask task = new AnimationTask(this);
		for (LineDisplayUnit line : lines) {
			task.add(new Animation.MovingArrow(line.getPoint1(), line.getPoint2(), moveDirection, startTime, lastingTime,
					color, arrowSize));
		}
		return task;
	}

	/**
	 * Runs a 'moving arrow' animation for each segment of the given path.
	 * 
	 * @param path
	 *            the path display unit
	 * @param moveDirection
	 *            the move direction
	 * @param lastingTime
	 *            duration of one run of the arrow in milliseconds
	 * @param color
	 *            the arrow color
	 * @param arrowSize
	 *            size of the arrow
	 */
	public AnimationTask animateMovingArrows(PathDisplayUnit path, Animation.MoveDirection moveDirection,
			int lastingTime, Color color, int arrowSize) {

		long startTime = System.currentTimeMillis();
		AnimationTask task = new AnimationTask(this);
		// Each segment gets its own arrow, all sharing one start time, so arrows advance together
		// along the whole path.
		for (PathDisplayUnit.PathSegment segment : path.getPathSegments()) {
			task.add(new Animation.MovingArrow(segment.getNode1(), segment.getNode2(), moveDirection, startTime, lastingTime,
					color, arrowSize));
		}
		return task;
	}

	/** Runs the given custom animations. */
	public AnimationTask animate(Animation... animations) {
		// Varargs are wrapped without copying; passing no arguments returns an empty task.
		return animate(Arrays.asList(animations));
	}

	/** Runs the given custom animations. */
	public AnimationTask animate(Collection<Animation> animations) {
		AnimationTask task = new AnimationTask(this);
		for (Animation animation : animations) {
			task.add(animation);
		}
		return task;
	}

	/** Removes time-limited animations whose time has run out. */
	private void expireFinished() {
		// Runs on the scheduler thread; iterating a copy lets stopAnimation modify the live list.
		for (Animation animation : snapshot()) {
			// Only time-limited animations expire; the others run until stopped explicitly. A
			// ratio of exactly 1 is still drawn.
			if (animation instanceof Animation.TimeLimited && ((Animation.TimeLimited) animation).computeRatio() > 1) {
				stopAnimation(animation);
			}
		}
	}

	/***********************************************************************************************
	 * Methods for outputting animation to panel and controlling animations.
	 **********************************************************************************************/

	@Override
	public void draw(RenderingContext renderingContext) {

		// Drawing works from a copy so the renderer does not hold the lock while painting.
		for (Animation animation : snapshot()) {
			// Each animation gets a fresh wrapper around the same graphics, closed right after it
			// is drawn, so changes one animation makes are not meant to reach the next.
			GraphicsStateGuard stateGuard = new GraphicsStateGuard(renderingContext.graphics);
			animation.draw(renderingContext);
			stateGuard.restore();
		}
	}

	private synchronized List<Animation> snapshot() {
		return new ArrayList<Animation>(animations);
	}

	private synchronized int count() {
		return animations.size();
	}

	/**
	 * Starts each of the given animations.
	 */
	private synchronized void registerAll(Collection<? extends Animation> toRegister) {
		for (Animation animation : toRegister) {
			startAnimation(animation);
		}
	}

	/** Starts the given item - starts the animation timer when first item added. */
	private void startAnimation(Animation animation) {

		// Adding to the list and starting the timer happen under one lock, so two concurrent first
		// adds cannot both schedule a timer.
		synchronized (this) {

			animations.add(animation);

			// timer already running
			if (timerFuture != null) {
				return;
			}
			// With an initial delay of 0 the first expiry check and repaint happen immediately.
			// The delay is measured from the end of each run, so a slow repaint lengthens the
			// period.
			timerFuture = scheduler.scheduleWithFixedDelay(new Runnable() {

				@Override
				public void run() {
					// remove animations which are no longer relevant
					expireFinished();
					panel.repaint();
				}
			}, 0, refreshInterval, TimeUnit.MILLISECONDS);
		}
		// Reached only when the timer is started, so the renderer is registered once per timer run
		// and removed again when the timer stops.
		panel.addExtendedRenderer(this);
	}

	/** Stop the given animation - stops the animation timer when last item removed. */
	private void stopAnimation(Animation animation) {

		synchronized (this) {
			// Makes stopping idempotent: expiry, task stop and stopAll may all race to remove the
			// same animation.
			if (!animations.contains(animation)) {
				return;
			}
			animations.remove(animation);

			// Called before the lock is released, so waiters woken here see the animation already
			// gone from the list.
			animation.release();

			if (animations.size() > 0) {
				// other animations still running
				return;
			}

			if (timerFuture != null) {
				// Interrupts a running tick; a new timer is scheduled by the next add because
				// timerFuture is reset to null.
				timerFuture.cancel(true);
				timerFuture = null;
			}
		}
		// The final repaint clears the last frame; without it the last drawn animation would stay
		// on screen.
		panel.removeExtendedRenderer(this);
		panel.repaint();
	}

	private synchronized void removeAll() {
		for (Animation animation : snapshot()) {
			stopAnimation(animation);
		}
	}
}
