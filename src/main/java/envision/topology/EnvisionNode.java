package envision.topology;

/** Representation of a node. */
public interface EnvisionNode<T> extends DomainWrapper<T> {

	/** The node name, as displayed to the user */
	String getNodeName();

	/** implementation for #getNodeName(). */
	public static class Impl<T> extends DomainWrapper.Impl<T> implements EnvisionNode<T> {

		private final String nodeName;

		/**
		 * A null name would fail later when a label is laid out.
		 */
		public Impl(T domainNode, String nodeName) {
			super(domainNode);
			this.nodeName = nodeName;
		}

		@Override
		public String getNodeName() {
			return nodeName;
		}
	}
}
