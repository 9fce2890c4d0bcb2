package net.galvelix.sotp.api;

import net.galvelix.sotp.entity.Response;
import net.galvelix.sotp.entity.SendData;

/**
 * Client回调，由调用方实现
 */
public interface ClientCallBack {
	// 网络不通
	void noNetwork();

	// 网络恢复
	void network();

	// CALL响应，状态码>=0
	void receive(Response res);

	// CALL响应，状态码<0
	void onError(Response res);

	// CALL超时未响应
	void overTime(SendData data);

	// 发送失败的报文
	void sendErrorNetwork(SendData data);

	// 心跳返回-102或-103，会话失效，客户端已关闭
	void detectInvaildSessionAndReopen(Response res);
}
