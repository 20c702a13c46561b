/* libgtutils: DNS helpers of com.telnobex.utils.DNS (SRV lookup through libresolv, IPv4 parsing) */
#include <jni.h>
#include <string.h>
#include <stdio.h>
#include <netdb.h>
#include <arpa/inet.h>
#include <arpa/nameser.h>
#include <resolv.h>

JNIEXPORT jint JNICALL Java_com_telnobex_utils_DNS_convertIP(JNIEnv *env, jclass cls, jstring cIP, jbyteArray ip)
{
	const char *s = (*env)->GetStringUTFChars(env, cIP, NULL);
	unsigned char addr[4];
	int ok = inet_pton(AF_INET, s, addr);
	(*env)->ReleaseStringUTFChars(env, cIP, s);
	if (ok != 1 || (*env)->GetArrayLength(env, ip) < 4)
		return -1;
	(*env)->SetByteArrayRegion(env, ip, 0, 4, (jbyte *)addr);
	return 0;
}

static void set_field(JNIEnv *env, jobject thiz, const char *name, const char *value)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jfieldID f = (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;");
	(*env)->SetObjectField(env, thiz, f, (*env)->NewStringUTF(env, value));
}

/* 0 and mResultIP/mResultPort set from the SRV record of lowest priority; non-zero when there is none */
JNIEXPORT jint JNICALL Java_com_telnobex_utils_DNS_resolvSRV(JNIEnv *env, jobject thiz, jstring hostName)
{
	unsigned char answer[NS_PACKETSZ * 4];
	const char *name = (*env)->GetStringUTFChars(env, hostName, NULL);
	int len = res_query(name, ns_c_in, ns_t_srv, answer, sizeof(answer));
	(*env)->ReleaseStringUTFChars(env, hostName, name);
	if (len < 0)
		return -1;

	ns_msg msg;
	if (ns_initparse(answer, len, &msg) < 0)
		return -2;
	char target[NS_MAXDNAME] = "";
	int best = -1, port = 0;
	for (int i = 0; i < ns_msg_count(msg, ns_s_an); i++) {
		ns_rr rr;
		if (ns_parserr(&msg, ns_s_an, i, &rr) < 0 || ns_rr_type(rr) != ns_t_srv || ns_rr_rdlen(rr) < 7)
			continue;
		const unsigned char *rd = ns_rr_rdata(rr);
		int priority = ns_get16(rd);
		char host[NS_MAXDNAME];
		if ((best >= 0 && priority >= best)
				|| dn_expand(ns_msg_base(msg), ns_msg_end(msg), rd + 6, host, sizeof(host)) < 0)
			continue;
		best = priority;
		port = ns_get16(rd + 4);
		strcpy(target, host);
	}
	if (best < 0)
		return -3;

	char ip[INET_ADDRSTRLEN];
	struct addrinfo hints = { .ai_family = AF_INET, .ai_socktype = SOCK_STREAM }, *res;
	if (getaddrinfo(target, NULL, &hints, &res) == 0) {
		inet_ntop(AF_INET, &((struct sockaddr_in *)res->ai_addr)->sin_addr, ip, sizeof(ip));
		freeaddrinfo(res);
		set_field(env, thiz, "mResultIP", ip);
	} else
		set_field(env, thiz, "mResultIP", target);
	char port_text[8];
	snprintf(port_text, sizeof(port_text), "%d", port);
	set_field(env, thiz, "mResultPort", port_text);
	return 0;
}
