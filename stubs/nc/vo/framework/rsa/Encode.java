package nc.vo.framework.rsa;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the NC platform's reversible encoding of a stored password: a data format for the
 * mail settings file (Base64 of the UTF-8 bytes), not a secret.
 */
public class Encode {
	public String encode(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	public String decode(String text) {
		return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
	}
}
