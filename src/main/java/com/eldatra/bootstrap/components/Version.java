/*
 * Wraps a version string as an immutable value whose equality, hash code and ordering all come
 * from that string. Instances are created only through getVersion.
 */
package com.eldatra.bootstrap.components;

public class Version implements Comparable
{
    private String m_versionString; // immutable

    private Version(String versionString)
    {
        m_versionString = versionString;
    }

    public String toString()
    {
        return getVersionString();
    }

    public int hashCode()
    {
        return getVersionString().hashCode();
    }

    public boolean equals(Object other)
    {
        boolean equals = false;

        if (other == this)
        {
            equals = true;
        }
        else
        {
            equals = (other != null
                 && (other.getClass() == this.getClass())
                 && ((Version) other).getVersionString().equals(getVersionString()));
        }

        return equals;
    }

    /**
     * Ordering is plain lexicographic String order, not numeric: "10.0" sorts before "9.0" because
     * '1' < '9'. A non-Version argument throws ClassCastException.
     */
    public int compareTo(Object other)
    {
        return m_versionString.compareTo(((Version) other).m_versionString);
    }

    public String getVersionString()
    {
        return m_versionString;
    }

    public static Version getVersion(String versionString)
    {
        return new Version(versionString);
    }
}
