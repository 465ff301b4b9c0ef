package com.velvalio.atlantic.fedlet.saml;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * POJO representation of an "AuthenticationContext" element of the authenticationContexts.xml file: a named
 * authentication context with its authentication level and SAML authentication context class reference.
 *
 * <b>XML Example</b>
 * <pre>{@code
 * <AuthenticationContext name="Password" level="15" classRef="PasswordProtectedTransport"/>
 * }</pre>
 *
 * Two contexts are equal when their names are equal.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AuthenticationContext {

    @XmlAttribute(name = "name")
    private String name;

    @XmlAttribute(name = "level")
    private int level;

    @XmlAttribute(name = "classRef")
    private String classRef;

    /**
     * Levels that satisfy this context besides its own level.
     */
    @XmlTransient
    private List<Integer> alsoSupportedAuthLevels = Collections.emptyList();

    /**
     * Used by JAXB.
     */
    AuthenticationContext() {
    }

    public AuthenticationContext(String name, int level, String classRef) {
        this.name = name;
        this.level = level;
        this.classRef = classRef;
    }

    public AuthenticationContext(String name, int level, String classRef, List<Integer> alsoSupportedAuthLevels) {
        this(name, level, classRef);
        this.alsoSupportedAuthLevels = alsoSupportedAuthLevels;
    }

    public String getName() {
        return name;
    }

    public int getAuthLevel() {
        return level;
    }

    public String getAuthnContextClassRef() {
        return classRef;
    }

    public List<Integer> getAlsoSupportedAuthLevels() {
        return alsoSupportedAuthLevels;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AuthenticationContext && Objects.equals(name, ((AuthenticationContext) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return "AuthenticationContext{" +
                "name='" + name + '\'' +
                ", level=" + level +
                ", classRef='" + classRef + '\'' +
                ", alsoSupportedAuthLevels=" + alsoSupportedAuthLevels +
                '}';
    }
}
