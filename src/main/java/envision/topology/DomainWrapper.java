package envision.topology;

/** Wraps given domain model, adding infrastructure-specific metadata. */
public interface DomainWrapper<T> {

	/** The original domain model. */
	public T getDomainModel();

	/** implementation for #getDomainModel(). */
	public static class Impl<T> implements DomainWrapper<T> {

		/**
		 * May be null; no check is made here.
		 */
		private final T domainModel;

		public Impl(T domainModel) {
			this.domainModel = domainModel;
		}

		@Override
		public T getDomainModel() {
			return domainModel;
		}
	}
}
