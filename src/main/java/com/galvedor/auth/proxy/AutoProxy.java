/*
 * Redirects a servlet response to whichever authentication server answers a TCP probe, trying the
 * main server before the backup. doProxy rereads proxyConfig.xml from the classpath on every call,
 * through parseProxyConfig. It then picks a URL pair and a suffix by switcher, takes the host and
 * port out of each URL, and probes each server with a timed connect. No state is kept between
 * calls.
 */
package com.galvedor.auth.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class AutoProxy {
	
	
	/**
	 * 功能：将请求重定向到可连通的认证服务器（先主服务器，后备选服务器）<br>
	 * 参数：switcher：1登陆入口认证；3退出登陆入口认证；2旁证功能入口认证，旁证必须传入pangzhengURL参数<br>
	 * 		res-本地服务器的HttpServletResponse对象<br>
	 * 		pangzhengURL-以"::"分隔的各段，重定向时以"&amp;"连接<br>
	 * 功能说明：switcher=1为本地软件登陆入口认证，本功能将在相应地址追加认证成功后需要返回的信息，并将请求重定向<br>
	 * 		   switcher=2为旁证功能入口，参数pangzhengURL为认证提供方认证成功后的返回的URL<br>
	 * 		   switcher=3为退出登陆后的入口地址，本功能只追加退出认证服务时需要的一些字符串，并重定向<br>
	 */
	public static void doProxy(int switcher, HttpServletResponse res, String pangzhengURL) throws IllegalArgumentException, Exception {
		Socket socket = null;
		
		String mainIp = null;
		String backIp = null;
		
		int mainPort = 0;
		int backPort = 0;
		
		// Sections are keyed by element name. A missing main, back or appurl section throws
		// NullPointerException here, before the null check below can report it.
		Map<String, Map<String, String> > map = parseProxyConfig();
		String mainUrl = null;
		String backUrl = null;
		String returnAddrInfo = null;
		// This 5000 ms default stays only when the timeout element exists but its text is blank.
		int timeout = 5000;
		
		
		if(switcher == 1){
			mainUrl = map.get("main").get("front-url");
			backUrl = map.get("back").get("front-url");
			returnAddrInfo = map.get("appurl").get("renzheng");
		}else if(switcher == 2){
			mainUrl = map.get("main").get("pangzheng-url");
			backUrl = map.get("back").get("pangzheng-url");
			if(pangzhengURL == null){
				throw new IllegalArgumentException("认证方法调用错误，您目前为旁证动作，请传入旁证后返回的业务URL以及旁证时必要的一些参数如sn");
			}
			returnAddrInfo = parsePangZhengUrl(pangzhengURL);
		}else if(switcher == 3){
			mainUrl = map.get("main").get("front-url");
			backUrl = map.get("back").get("front-url");
			returnAddrInfo = map.get("appurl").get("zhuxiao");
		}else{
			throw new IllegalArgumentException("认证方法调用错误，switcher参数只能是1、2、3，1为认证，2代表旁证，3为注销");
		}
		
		
		// This catches missing entries inside sections that do exist.
		if(mainUrl == null || backUrl == null || returnAddrInfo == null){
			throw new Exception("无法得到部分或全部的配置信息，也许是无意间修改了配置文件元素名称等，请检查配置文件结构是否正确！");
		}
		
		
		mainIp = mainUrl.substring(mainUrl.indexOf("://") + 3, mainUrl.indexOf(":", mainUrl.indexOf("://") + 3) );
		backIp = backUrl.substring(backUrl.indexOf("://") + 3, backUrl.indexOf(":", backUrl.indexOf("://") + 3) );
		
		try{
			String time = map.get("timeout") == null ? null : map.get("timeout").get("timeout");
			if(time != null && ! time.trim().equals("")){
				timeout = Integer.parseInt(time);
			}else if(time == null){
				// This is a checked Exception, so the RuntimeException handler does not rewrap it.
				throw new Exception("无法得到timeout配置信息，请检查配置文件结构是否正确！");
			}
			mainPort = Integer.parseInt(mainUrl.substring(mainUrl.indexOf(":", mainUrl.indexOf(":") + 1) + 1, mainUrl.indexOf("/", mainUrl.indexOf("//") + 2)));
			backPort = Integer.parseInt(backUrl.substring(backUrl.indexOf(":", backUrl.indexOf(":") + 1) + 1, backUrl.indexOf("/", backUrl.indexOf("//") + 2)));
		}catch(RuntimeException e){
			throw new Exception("数值转换错误，必须为数字，请检查配置文件中端口和timeout部分是否为数字！");
		}
		
		try {
			socket = new Socket();
			// Only a successful connect within the timeout leads to the main redirect. A connect
			// failure, or a failure in sendRedirect, falls through to the backup.
			socket.connect(new InetSocketAddress(mainIp, mainPort), timeout);
			res.sendRedirect(mainUrl + returnAddrInfo);
			return;
		} catch (Exception e1) {
			// main server unreachable, fall back to the backup server
			try {
				socket.close();
				socket = new Socket();
				socket.connect(new InetSocketAddress(backIp, backPort), timeout);
				res.sendRedirect(backUrl + returnAddrInfo);
			} catch (Exception e2) {
				throw new Exception("认证服务主、备选服务器均无法访问，请确认网络连接是否正常，或服务是否可用！");
			}
		}finally{
			// This runs on every path, so the probe socket opened for whichever server was tried
			// last is closed.
			if(socket != null){
				socket.close();
			}
		}
		
	}


	private static String parsePangZhengUrl(String oldUrl){
		
		// For "a=1::sn=2" the result is "a=1&sn=2". Input with no "::" is returned unchanged.
		String[] arguments = oldUrl.split("::");
		if(arguments.length < 2){
			return oldUrl;
		}
		StringBuffer sb = new StringBuffer("");
		for(int i = 0; i < arguments.length; i++){
			sb.append(arguments[i]);
			if(i < arguments.length - 1){
				sb.append("&");
			}
		}
		return sb.toString();
	}


	private static  Map<String, Map<String, String> >  parseProxyConfig() throws Exception {
		
		Map<String, Map<String, String> > returnMap = new HashMap<String, Map<String, String> >();
		Map<String, String> map = null;
		SAXBuilder sax = new SAXBuilder();
		InputStream is = AutoProxy.class.getClassLoader().getResourceAsStream("proxyConfig.xml");
		
		try {
			Document doc = sax.build(is);
			Element e = doc.getRootElement();
					
			// Each child of the root becomes one section map of its child elements' name to text.
			// A repeated section name replaces the earlier map.
			List<Element> sections = e.getChildren();
			for(Element e1 : sections){
				List<Element> entries = e1.getChildren();
				map = new HashMap<String, String>();
				// The timeout element holds its value as its own text, so that text is stored
				// under the key "timeout".
				if(e1.getName().equals("timeout")){
					map.put(e1.getName(), e1.getText());
				}
				for(Element e2 : entries){
					map.put(e2.getName(), e2.getText());
				}
				returnMap.put(e1.getName(), map);
			}
			
			return returnMap;
		}  catch (JDOMException e) {
			// Both handlers turn parse and I/O failures into one generic Exception with the same
			// message.
			e.printStackTrace();
			throw new Exception("认证文件解析错误！请确认文件名称或路径正确，同时文件中的URL地址比如&必须转义为&amp;等");
		} catch (IOException e) {
			e.printStackTrace();
			throw new Exception("认证文件解析错误！请确认文件名称或路径正确，同时文件中的URL地址比如&必须转义为&amp;等");
		}
		
	}

}
