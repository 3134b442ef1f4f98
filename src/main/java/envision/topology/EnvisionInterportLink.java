package envision.topology;

/** Representation of an interport link. */
public interface EnvisionInterportLink<T> extends DomainWrapper<T> {

	/** The first connected port. */
	EnvisionPort getPort1();

	/** The second connected port. */
	EnvisionPort getPort2();

	/** implementation for #getPort1() and #getPort2(). */
	public static class Impl<T> extends DomainWrapper.Impl<T> implements EnvisionInterportLink<T> {

		private final EnvisionPort port1, port2;

		/**
		 * The ports are held as given; the view matches their nodes by identity.
		 */
		public Impl(T domainLink, EnvisionPort port1, EnvisionPort port2) {
			super(domainLink);
			this.port1 = port1;
			this.port2 = port2;
		}

		@Override
		public EnvisionPort getPort1() {
			return port1;
		}

		@Override
		public EnvisionPort getPort2() {
			return port2;
		}

	}
}
