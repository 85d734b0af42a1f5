package com.welvilio.compile;

import com.welvilio.compile.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The call-site replacements and wrappers of member_rules.txt, shipped beside this class. Members
 * are looked up by owner, name and descriptor exactly.
 */
public final class MemberResolver {

  private static MemberResolver instance;

  private final HashMap<String, ArrayList<MemberSignature>> replacements = new HashMap<String, ArrayList<MemberSignature>>();
  private final HashMap<String, MemberSignature> wrappers = new HashMap<String, MemberSignature>();

  public MemberResolver(Logger logger) {
    InputStream stream = MemberResolver.class.getResourceAsStream("member_rules.txt");
    if (stream == null) {
      logger.error("BRSDK member_rules.txt missing");
      return;
    }
    try {
      BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
      String line;
      while ((line = reader.readLine()) != null) {
        String[] parts = line.trim().split("\\s+");
        if (parts.length == 3 && parts[0].equals("call")) {
          String key = key(MemberSignature.parse(parts[1]));
          if (!replacements.containsKey(key)) {
            replacements.put(key, new ArrayList<MemberSignature>());
          }
          replacements.get(key).add(MemberSignature.parse(parts[2]));
        } else if (parts.length == 3 && parts[0].equals("wrap")) {
          wrappers.put(key(MemberSignature.parse(parts[1])), MemberSignature.parse(parts[2]));
        } else if (parts[0].length() > 0 && !parts[0].startsWith("#")) {
          logger.error("BRSDK member rule ignored: " + line);
        }
      }
      reader.close();
    } catch (IOException e) {
      logger.error("BRSDK member_rules.txt unreadable", e);
    }
  }

  public static synchronized MemberResolver getInstance() {
    if (instance == null) {
      instance = new MemberResolver(MyPremain.getLog());
    }
    return instance;
  }

  private static String key(MemberSignature member) {
    return member.getOwner() + "." + member.getName() + member.getDescriptor();
  }

  /**
   * The replacements for a call of owner.name(desc), empty when there are none.
   */
  public final ArrayList<MemberSignature> findMatches(String owner, String name, String desc) {
    ArrayList<MemberSignature> matches = replacements.get(key(new MemberSignature(owner, name, desc)));
    return matches != null ? matches : new ArrayList<MemberSignature>();
  }

  /**
   * The wrapper of the member, or null.
   */
  public final MemberSignature resolve(MemberSignature member) {
    return wrappers.get(key(member));
  }
}
