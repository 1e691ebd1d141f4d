/*
 * Two threads share one Point, each endlessly setting both coordinates to its own value (1 or 2)
 * and printing it, so any mixed output depends on Point's locking.
 */
package fr.garraria.thread;

/**
 * Propriétés visées : Atomicité, visibilité.
 */
public class StayHere implements Runnable{

	private final Point p;
	private int val ;
			
	public StayHere(Point p, int v){
		this.p = p;
		this.val = v;
	}
	
	@Override
	public void run(){
		while(true){
			p.change(val, val);
				System.out.println(p);
		}	
	}
	
	public static void main(String[] args) {
		
		Point p = new Point();
		Runnable cible1 = new StayHere(p,1);
		Runnable cible2 = new StayHere(p,2);
		Thread t1 = new Thread(cible1);
		Thread t2 = new Thread(cible2);
		
		// Neither loop ever ends and the threads are not daemons, so the program runs until
		// killed.
		t1.start();
		t2.start();
		
	}
}
