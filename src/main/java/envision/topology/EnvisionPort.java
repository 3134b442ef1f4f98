package envision.topology;

/** Representation of a port. */
public interface EnvisionPort<T> extends DomainWrapper<T> {

	/** The port node */
	EnvisionNode getNode();

	/** The port name, as displayed to the user */
	String getPortName();

	/** implementation for #getNode() and #getPortName(). */
	public static class Impl<T> extends DomainWrapper.Impl<T> implements EnvisionPort<T> {

		private final EnvisionNode node;
		private final String portName;

		/**
		 * The node is compared by identity against the view's nodes.
		 */
		public Impl(T domainPort, EnvisionNode node, String portName) {
			super(domainPort);
			this.node = node;
			this.portName = portName;
		}

		@Override
		public EnvisionNode getNode() {
			return node;
		}

		@Override
		public String getPortName() {
			return portName;
		}
	}
}
