/*
 * Implements a fixed-capacity stack of ints whose iterator walks from the bottom element to the
 * top and fails fast. Every push and pop bumps a modification counter; each iterator copies it
 * when created and throws ConcurrentModificationException from hasNext once the two differ. main
 * shows this: after printing 0 and 1, the push of 4 makes the next hasNext throw.
 */
package fr.garraria.imac.course;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class Stack implements Iterable<Integer> {
	/**
	 * Index of the next free slot, which is also the element count.
	 */
	private int top;
	private final int[] array;
	private int state;
	
	public Stack(int capacity) {
		array = new int[capacity];
	}
 
	@Override
	public Iterator<Integer> iterator() {
		return new Iterator<Integer>() {
			int index;
			{
				index = 0;
				savedState = state;
			}
			
			// Having no initializer, this declaration leaves the value set by the block above
			// intact.
			int savedState;
			
			private void checkForCommodification() {
				if(savedState!=state) {
					throw new ConcurrentModificationException();
				}
			}
			
			@Override
			public boolean hasNext() {
				checkForCommodification();
				if(index<top) {
					return true;
				}
				else
					return false;
			}

			@Override
			public Integer next() {
				if(!hasNext()) {
					throw new NoSuchElementException();
				}
				return array[index++];
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}
	
	public void push(int value) {
		state += 1;
		if(top>=array.length) {
			throw new IllegalStateException("stack is full");
		}
		array[top++] = value;
		assert(array[top-1]==value);
		assert(top>=0 && top<=array.length);
	}
	
	public int pop() {
		state += 1;
		if(top<=0) {
			throw new IllegalStateException("stack is empty");
		}
		int value = array[--top];
		assert(top>=0 && top<=array.length);
		return value;
	}
	
	public static void main(String[] args) {
		Stack s = new Stack(10);
		s.push(0);
		s.push(1);
		s.push(2);
		
		for(int i:s) {		// think of i=s.next()
			if(i==1) {
				s.push(4);
			}
			System.out.println(i);
		}
	}
	
}
