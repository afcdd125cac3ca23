// Stand-in for the JLayer MP3 decoder library (javazoom.jl.decoder): only the members this project calls.
package javazoom.jl.decoder;

public class Header
{
}
