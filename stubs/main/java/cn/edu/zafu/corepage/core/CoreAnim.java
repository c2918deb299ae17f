// Stand-in for corepage's CoreAnim (cn.edu.zafu.corepage.core): the page transition; only "none" is used.
package cn.edu.zafu.corepage.core;

public enum CoreAnim {
    none
}
