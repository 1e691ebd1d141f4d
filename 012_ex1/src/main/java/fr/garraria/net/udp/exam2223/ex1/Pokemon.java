/*
 * Gives each name a fixed set of characteristics and writes the Pokemon into a ByteBuffer. The
 * layout is the UTF-8 name and a zero byte, then, for each characteristic, its UTF-8 key, a zero
 * byte and a 4-byte int value.
 */
package fr.garraria.net.udp.exam2223.ex1;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

record Pokemon(
  String name,
  Map<String,Integer> characteristics
) {
  private static final Charset UTF8 = StandardCharsets.UTF_8;
  private static final List<String> CHARACTERISTICS = List.of(
    "Sp€€d","Str€ngth","Charm","Mon$y","Stealth","Heroism","Gluttony");
  
  public Pokemon(String name,Map<String,Integer> characteristics){
    Objects.requireNonNull(name);
    this.name=name;
    // Map.copyOf makes an unmodifiable copy and rejects null keys or values.
    this.characteristics=Map.copyOf(characteristics);
  }  

  public static Pokemon from(String name){
    Objects.requireNonNull(name);
    // Seeding with the name's hash means the same name always gives the same coin flips and
    // values.
    var random=new Random(name.hashCode());
    var characteristics=new HashMap<String,Integer>();
    for(var characteristic:CHARACTERISTICS){
      // Each characteristic is kept on a coin flip, with a value from 0 to 20 inclusive.
      if(random.nextBoolean()) characteristics.put(characteristic,random.nextInt(0,21));
      }
    if(characteristics.isEmpty()) characteristics.put("Loneliness",20);
    return new Pokemon(name,characteristics);
  }

  public void encode(ByteBuffer byteBuffer){
    byteBuffer
      .put(UTF8.encode(name))
      .put((byte)0);
    // Map.copyOf gives no set iteration order, so the order of the pairs on the wire is not fixed.
    for(var characteristic:characteristics.entrySet()){
      byteBuffer
        .put(UTF8.encode(characteristic.getKey()))
        .put((byte) 0)
        .putInt(characteristic.getValue());
    }
  }
}
