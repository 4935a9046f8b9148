// Backend stand-in: store orders (signature checked against a configured key only) and promo code redemption.
package backend;

import static backend.BackendServer.*;
import static backend.Store.blank;

import backend.Store.*;
import com.google.gson.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.spec.X509EncodedKeySpec;
import java.util.*;

final class ShopHandler {
	static void register() {
		route("POST", "/api/orderandroid", BASIC, ShopHandler::order);
		route("POST", "/api/redeemcode", BASIC, c -> {
			Code k = store.codes.get(c.need("code").toUpperCase());
			if (k == null || k.usedBy.contains(c.me.id) || k.usedBy.size() >= k.maxUses) throw halt(401);
			k.usedBy.add(c.me.id);
			int msg;
			switch (k.type) {
				case "credits" -> { c.me.credits += k.amount; msg = 8; }
				case "days" -> { extend(c.me, k.amount); msg = 9; }
				case "months" -> { extend(c.me, k.amount * 30); msg = 10; }
				default -> { extend(c.me, k.amount * 365); msg = 11; }
			}
			store.notify(c.me.id, "system_message", m("msg_id", msg, "amount", k.amount, "user_credits", c.me.credits), true);
			return m("code", k.code, "type", k.type, "amount", k.amount);
		});
	}

	static void extend(User u, int days) {
		long from = Math.max(Store.now(), u.membershipExp == null ? 0 : Store.toLong(u.membershipExp));
		u.membershipType = "vip";
		u.membershipExp = String.valueOf(from + days * 86400L);
	}

	/** Google Play style check: SHA1withRSA over the order JSON with the configured base64 X.509 public key. */
	static boolean verifies(String order, String signature) {
		if (blank(store.billingKey)) return false;
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(store.billingKey)));
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initVerify(key);
			s.update(order.getBytes(StandardCharsets.UTF_8));
			return s.verify(Base64.getDecoder().decode(signature));
		} catch (Exception e) {
			return false;
		}
	}

	static Object order(Call c) {
		String order = c.need("order"), signature = c.need("signature");
		if (!verifies(order, signature)) throw halt(401);
		JsonObject o;
		try {
			o = new JsonParser().parse(order).getAsJsonObject();
		} catch (Exception e) {
			throw halt(400);
		}
		String id = Store.str(o, "orderId"), product = Store.str(o, "productId");
		JsonObject p = product == null ? null : store.config.getAsJsonObject("products").getAsJsonObject(product);
		if (blank(id) || p == null || !"0".equals(String.valueOf(Store.str(o, "purchaseState")))) throw halt(400);
		int credits = 0;
		if (store.orders.add(id)) {
			credits = p.has("credits") ? p.get("credits").getAsInt() : 0;
			c.me.credits += credits;
			if (p.has("months")) extend(c.me, p.get("months").getAsInt() * 30);
			store.notify(c.me.id, "system_message", m("msg_id", p.get("msg_id").getAsInt(), "credits", credits, "user_credits", c.me.credits), true);
		}
		return m("order_id", id, "product_id", product, "credits", credits, "membership_type", c.me.membershipType,
			"membership_expiration", c.me.membershipExp);
	}
}
