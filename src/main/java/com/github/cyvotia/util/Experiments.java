package com.github.cyvotia.util;

import com.github.cyvotia.telemetry.TelemetryService;
import com.intellij.openapi.application.PermanentInstallationID;
import com.intellij.util.io.DigestUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public final class Experiments {
  private Experiments() {
  }

  /**
   * Determines if the user is part of a chosen percentage based on a unique experiment name.
   * <p>
   * The method uses a deterministic hashing approach to ensure consistent selection based on a
   * unique identifier, user ID, and experiment name. This approach guarantees that the same user,
   * with the same experiment name, will always receive the same result, ensuring consistency across
   * different calls. The algorithm works as follows:
   * <ol>
   *   <li>Retrieve a unique identifier for the installation using <code>PermanentInstallationID.get()</code>.</li>
   *   <li>Combine this ID with the unique experiment name to create a unique input string.</li>
   *   <li>Hash the input string using the MD5 algorithm, which generates a 16-byte hash value.</li>
   *   <li>Convert this hash value to a hexadecimal string.</li>
   *   <li>Extract the first 6 characters of the hexadecimal string and convert them to an integer.</li>
   *   <li>Normalize this integer by dividing it by the maximum possible value for a 6-character hexadecimal string (0xFFFFFF).</li>
   *   <li>Compare the normalized value to the provided {@code chosenUserPercentage}. If it is less than or equal to the
   *       {@code chosenUserPercentage}, the user is considered part of the chosen percentage (<code>true</code>); otherwise,
   *       it is not (<code>false</code>).</li>
   * </ol>
   * Important:
   * <ul>
   *   <li>{@code experimentName} parameters <strong>should not</strong> contain user data to avoid
   *   potential issues related to data privacy and security.</li>
   * </ul>
   *
   * @param experimentName A unique identifier for the experiment.
   * @param chosenUserPercentage The percentage of users to be chosen (value between 0 and 1).
   * @return {@code true} if the user is part of the chosen percentage, {@code false} otherwise.
   */
  public static boolean chooseUser(@NotNull String experimentName, double chosenUserPercentage) {
    try {
      return Experiments.chooseUserWithID(PermanentInstallationID.get(), experimentName, chosenUserPercentage);
    } catch (Exception e) {
      // Any failure, such as the installation ID being unavailable, is recorded and treated as not
      // chosen.
      TelemetryService.getInstance().track("editor.intellij.loginExperimentFailed", Map.of("error", String.valueOf(e.getMessage())));
      return false;
    }
  }

  /**
   * Pure function of its inputs: the same id and experiment name always give the same answer.
   */
  static boolean chooseUserWithID(@NotNull String userId, @NotNull String experimentName, double chosenUserPercentage) {
    // Salting with the experiment name makes one installation's bucket independent across
    // experiments.
    var idWithSalt = userId + "-" + experimentName;
    MessageDigest md5Hash = DigestUtil.md5();
    md5Hash.update(idWithSalt.getBytes(StandardCharsets.UTF_8));
    var md5Hex = DigestUtil.digestToHash(md5Hash);
    // MD5 hex is 32 characters, so the first 6 always exist and parse to 0..0xFFFFFF, giving a
    // ratio in [0, 1]. Example: prefix "800000" is 8388608 / 16777215 ≈ 0.5, so chosen when the
    // percentage is at least 0.5. A percentage of 1 selects everyone. Because of <=, 0 still
    // selects a "000000" prefix.
    return Integer.parseInt(md5Hex, 0, 6, 16) / (double) 0xFFFFFF <= chosenUserPercentage;
  }
}
