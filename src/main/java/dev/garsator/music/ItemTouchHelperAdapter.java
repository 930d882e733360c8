package dev.garsator.music;

/**
 * Contract for moving an item from one position to another.
 */
public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition, boolean end);

}
