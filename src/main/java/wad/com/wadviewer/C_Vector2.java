package wad.com.wadviewer;

///////////////////////////////////////////////////////////////////////////////
//
///////////////////////////////////////////////////////////////////////////////
public class C_Vector2
{
    /**
     * Same naming split as C_Vector: verb-named methods change this vector, the others return a
     * new one.
     */
    public float x, y; // x, y coords

    public C_Vector2()
    {
    }

    public C_Vector2( float x, float y )
    {
        this.x = x;
        this.y = y;
    }

    /**
     * The z component is dropped.
     */
    public C_Vector2( C_Vector v3 )
    {
        x = v3.x;
        y = v3.y;
    }

    public C_Vector2( C_Vector2 v2 )
    {
        x = v2.x;
        y = v2.y;
    }

    // Sets this vector to new values
    public void Set( float x, float y )
    {
        this.x = x;
        this.y = y;
    }

    public void Set( C_Vector2 v )
    {
        x = v.x;
        y = v.y;
    }

    // Multiplies this vector with a scalar
    public void Multiply( float x )
    {
        // The parameter shadows the field x, so the this. prefix is needed.
        this.x *= x;
        this.y *= x;
    }

    public C_Vector2 Times( float x )
    {
        return new C_Vector2( this.x*x, this.y*x );
    }

    // Adds a vector to this one
    public void Add( C_Vector2 v2 )
    {
        x += v2.x;
        y += v2.y;
    }

    public C_Vector2 Plus( C_Vector2 v2 )
    {
        return new C_Vector2( x + v2.x,
                              y + v2.y );
    }

    // Subtracts a vector from this one
    public void Subtract( C_Vector2 v2 )
    {
        x -= v2.x;
        y -= v2.y;
    }

    public C_Vector2 Minus( C_Vector2 v2 )
    {
        return new C_Vector2( x - v2.x,
                              y - v2.y );
    }

    // Returns dot product
    public float Dot( C_Vector2 v2 )
    {
        return x * v2.x + y * v2.y;
    }

    // Returns length of the vector
    public float Length()
    {
        return (float)Math.sqrt( x * x + y * y );
    }

    // Returns squared length of the vector
    public float LengthSq()
    {
        // Cheaper than Length when only comparing, e.g. against a squared threshold.
        return x * x + y * y;
    }

    // Changes vector into a unit vector
    public void Normalize()
    {
        float leng = (float) Math.sqrt( x * x + y * y );
        
        // A zero vector stays zero instead of becoming NaN. (3,4) has length 5 and normalizes to
        // (0.6,0.8).
        if( leng <= 0 )
            leng = 1;
        
        x /= leng;
        y /= leng;
    }

    // Returns a normalized vector
    public C_Vector2 Normalized()
    {
        float leng = (float) Math.sqrt( x * x + y * y );
        
        if( leng <= 0 )
            leng = 1;
        
        return new C_Vector2( x / leng, y / leng );
    }
}
