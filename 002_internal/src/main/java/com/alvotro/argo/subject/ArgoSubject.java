package com.alvotro.argo.subject;

import java.net.InetSocketAddress;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.DelegatingSubject;

/**
 * A subject of the given subject's security manager whose host is the client's address; its
 * session, started here, carries that host through login.
 */
public class ArgoSubject extends DelegatingSubject {

	public ArgoSubject(Subject subject, InetSocketAddress address) {
		super(subject.getPrincipals(), subject.isAuthenticated(), address.getHostString(), subject.getSession(false),
				((DelegatingSubject) subject).getSecurityManager());
		getSession();
	}
}
