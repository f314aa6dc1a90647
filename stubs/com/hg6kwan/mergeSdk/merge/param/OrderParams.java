// Stand-in for the platform SDK's OrderParams, which is not here: it keeps what the game sets.
package com.hg6kwan.mergeSdk.merge.param;

import java.util.LinkedHashMap;
import java.util.Map;

public class OrderParams {

	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public Object get(String name) {
		return values.get(name);
	}

	@Override
	public String toString() {
		return values.toString();
	}

	public void setNums(int nums) { values.put("nums", nums); }
	public void setMoney(int money) { values.put("money", money); }
	public void setTotal(int total) { values.put("total", total); }
	public void setUid(int uid) { values.put("uid", uid); }
	public void setGameOrder(String gameOrder) { values.put("gameOrder", gameOrder); }
	public void setIsClientPay(String isClientPay) { values.put("isClientPay", isClientPay); }
	public void setProductID(String productID) { values.put("productID", productID); }
	public void setProductName(String productName) { values.put("productName", productName); }
	public void setNotifyUrl(String notifyUrl) { values.put("notifyUrl", notifyUrl); }
	public void setRoleID(String roleID) { values.put("roleID", roleID); }
	public void setRoleName(String roleName) { values.put("roleName", roleName); }
	public void setServerID(String serverID) { values.put("serverID", serverID); }
	public void setServerName(String serverName) { values.put("serverName", serverName); }
	public void setExtension(String extension) { values.put("extension", extension); }
}
