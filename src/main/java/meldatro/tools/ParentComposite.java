package meldatro.tools;

/**
 * A composite that is told when a programming window it opened is done.
 */
public interface ParentComposite {

	/**
	 * Called when a programming window this composite opened is done.
	 */
	public void signal(String sid);
}
