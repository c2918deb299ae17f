package am.doit.dohome.strip.MyView.PickView;

/**
 * Source of the items a wheel lists, looked up by position.
 */
public interface WheelAdapter<T> {

	/**
	 * Gets items count
	 * @return the count of wheel items
	 */
	public int getItemsCount();

	/**
	 * Gets a wheel item by index.
	 * 
	 * @param index the item index
	 * @return the wheel item
	 */
	public T getItem(int index);
	
	/**
	 * Find index.
	 * @param item item to find index
	 * @return the position index
	 */
	public int indexOf(T item);
	
}
