/*
 * A plain data holder with five String fields, one boolean and one list of t. Each field has a
 * getter and a setter, and none of them does any validation or computation.
 */
package com.bridetra.platform.h;

import java.util.ArrayList;

public class u_2 extends a {
	
	private ArrayList<t> a;
	private String g;
	private boolean h;
	private String i;
	private String j;
	private String k;
	private String l;

	/**
	 * The getter and setter names do not match the field letters. a() and a(String) cover l, b()
	 * and b(String) cover k, c() and a(boolean) cover h, d() and c(String) cover i, e() and
	 * d(String) cover j, i() and a(ArrayList) cover a, and j() and e(String) cover g.
	 */
	public String a() {
		return l;
	}

	public void a(String l) {
		this.l = l;
	}

	public String b() {
		return k;
	}

	public void b(String k) {
		this.k = k;
	}

	public boolean c() {
		return h;
	}

	public void a(boolean h) {
		this.h = h;
	}

	public String d() {
		return i;
	}

	public void c(String i) {
		this.i = i;
	}

	public String e() {
		return j;
	}

	public void d(String j) {
		this.j = j;
	}
	
	public ArrayList<t> i() {
		return a;
	}

	/**
	 * The caller's list is stored by reference, so changes the caller makes later are visible
	 * through i().
	 */
	public void a(ArrayList<t> list) {
		a = list;
	}

	public String j() {
		return g;
	}

	public void e(String g) {
		this.g = g;
	}
	
}
