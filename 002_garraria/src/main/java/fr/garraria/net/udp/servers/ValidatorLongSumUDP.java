/*
 * Tests a long-sum server at the host and port given as arguments, in three rounds of five. The
 * first round sends single lists in turn through one requester. The second passes five lists to
 * requestMulti together, and the third runs five threads, each with its own requester. Each answer
 * is checked against a sum computed locally from random operands, and the first failure prints a
 * message and ends main.
 */
package fr.garraria.net.udp.servers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ValidatorLongSumUDP {

	public static void usage() {
		System.out.println("ClientLongSumUDP dest port");
	}

	private static List<Long> randomLongList(int size) {
		// nextLong spans the whole long range, so the sums of 50 values routinely overflow.
		Random rng = new Random();
		List<Long> list = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			list.add(rng.nextLong());
		}
		return list;
	}

	/**
	 * Overflow wraps modulo 2^64 here just as with the server's +=, so the results match whatever
	 * order the operands are added in.
	 */
	private static boolean checkSum(List<Long> list, long response) {
		long sum = 0;
		for (long l : list) {
			sum += l;
		}
		if (sum == response) {
			return true;
		} else {
			return false;
		}
	}

	public static void main(String[] args) throws InterruptedException, IOException {
		if (args.length != 2) {
			usage();
			return;
		}
		InetSocketAddress dest = new InetSocketAddress(args[0], Integer.parseInt(args[1]));
		BurstLongSumRequester requester = new BurstLongSumRequester(dest);
		requester.open();
		// This count sets the number of queries, lists and threads in all three rounds.
		int nbTriesSequential = 5;
		System.out.println("Trying " + nbTriesSequential + " queries one after the other.");
		for (int i = 0; i < nbTriesSequential; i++) {
			List<Long> list = randomLongList(50);
			long answer = requester.request(list);
			if (!checkSum(list, answer)) {
				System.out.println("\t Query " + (i + 1) + " failed!");
				return;
			} else {
				System.out.println("\t Query " + (i + 1) + " succeeded!");
			}
		}

		System.out.println("Trying " + nbTriesSequential + " queries from the same client at the same time.");
		@SuppressWarnings("unchecked")
		List<Long>[] tab = new List[nbTriesSequential];
		for (int i = 0; i < nbTriesSequential; i++) {
			tab[i] = randomLongList(50);
		}
		Long[] answers = requester.requestMulti(tab);
		for (int i = 0; i < nbTriesSequential; i++) {
			if (!checkSum(tab[i], answers[i])) {
				System.out.println("\t Test failed");
				return;
			}
		}
		System.out.println("\t Test passed");
		requester.close();

		System.out.println("Trying " + nbTriesSequential + " clients at the same time.");
		// Entries start false, so a thread that throws before writing its slot makes the round
		// fail.
		boolean[] results = new boolean[nbTriesSequential];
		Thread[] threads = new Thread[nbTriesSequential];
		for (int i = 0; i < nbTriesSequential; i++) {
			final int id = i;
			Thread t = new Thread(() -> {
				BurstLongSumRequester requestert;
				try {
					requestert = new BurstLongSumRequester(dest);
					requestert.open();
					@SuppressWarnings("unchecked")
					List<Long>[] tabt = new List[nbTriesSequential];
					for (int j = 0; j < nbTriesSequential; j++) {
						tabt[j] = randomLongList(50);
					}
					boolean pass = true;
					Long[] answerst = requestert.requestMulti(tabt);
					for (int j = 0; j < nbTriesSequential; j++) {
						if (!checkSum(tabt[j], answerst[j])) {
							pass = false;
						}
					}
					// Each thread writes only its own index, and the join below makes these writes
					// visible to main.
					results[id] = pass;
					requestert.close();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			});
			threads[id] = t;
			t.start();
		}
		for (int i = 0; i < nbTriesSequential; i++) {
			threads[i].join();
		}
		for (int i = 0; i < nbTriesSequential; i++) {
			if (!results[i]) {
				System.out.println("\t Test failed");
				return;
			}
		}
		System.out.println("\t Test passed");
	}

}
