/*
 * Declares two callbacks an implementer supplies: protect(fd) returning boolean, and resolvers()
 * returning a string.
 */
package io.nekohasekai.libbox;

public interface SangAPIPlatform {

    boolean protect(int fd);

    String resolvers();


}
