package fr.garraria.net.buffers;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class File2Hex {

    public static void usage() {
        System.out.println("Usage: File2Hex filepath");
    }

    private static final int BUFFER_SIZE = 5;

    public static void main(String[] args) throws IOException {

        if (args.length != 1) {
            usage();
            return;
        }

        Path path = Paths.get(args[0]);

        //Open a file channel.
        try (FileChannel fc = FileChannel.open(path, StandardOpenOption.READ)) {
            //Allocate a Bytebuffer.
            ByteBuffer buff = ByteBuffer.allocate(BUFFER_SIZE);
            //Read the file
            StringBuilder sb = new StringBuilder();
            int count = 0;
            // Only end of file returns -1, so an empty file prints a single blank line.
            while (fc.read(buff) != -1) {
                //Flip the Bytebuffer.
                buff.flip();

                //Read each byte of the Bytebuffer.
                while (buff.hasRemaining()) {
                    //Append each byte in hexadecimal, 16 per line.
                    sb.append(String.format("%02X ", buff.get()));
                    // count carries across reads, so a newline follows every 16th byte of the
                    // file, not of each 5-byte fill; byte 16 arrives in the fourth read.
                    count++;
                    if (count % 16 == 0) {
                        sb.append('\n');
                    }
                }

                //Clear the ByteBuffer.
                buff.clear();
            }
            System.out.println(sb.toString());
        }
    }

}
