/*
 * Mutable 3D float vector. Most operations come in pairs: an in-place form (Multiply, Add,
 * Subtract, Negate, Normalize) that changes this object and any other holder of the same
 * reference, and a form that returns a new vector (Times, Plus, Minus, Negative, Normalized) and
 * leaves this one untouched. Converting from C_Vector2 copies x and y and sets z either to 0 or to
 * a given value.
 */
package wad.com.wadviewer;

///////////////////////////////////////////////////////////////////////////////
//
// Abstracts some basic vector ops.
//
///////////////////////////////////////////////////////////////////////////////
public class C_Vector
{
    /**
     * Public fields with no constructor arguments start at 0, so the no-argument constructor gives
     * the zero vector.
     */
    public float x, y, z;

    public C_Vector()
    {
    }

    public C_Vector( float x, float y, float z )
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public C_Vector( C_Vector2 v2 )
    {
        x = v2.x;
        y = v2.y;
        z = 0;
    }

    public C_Vector( C_Vector v2 )
    {
        x = v2.x;
        y = v2.y;
        z = v2.z;
    }

    public C_Vector( C_Vector2 v2, float _z )
    {
        x = v2.x;
        y = v2.y;
        z = _z;
    }

    // Sets this vector to new values
    public void Set( float x, float y, float z )
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void Set( C_Vector v2 )
    {
        x = v2.x;
        y = v2.y;
        z = v2.z;
    }

    public void Set( C_Vector2 v2, float _z )
    {
        x = v2.x;
        y = v2.y;
        z = _z;
    }

    // Multiplies this vector with a scalar
    public void Multiply( float x )
    {
        this.x *= x;
        this.y *= x;
        this.z *= x;
    }

    /**
     * Returns a new vector and leaves this one as it was: (1, 2, 3).Times(2) gives (2, 4, 6).
     */
    public C_Vector Times( float x )
    {
        return new C_Vector( this.x*x, this.y*x, this.z*x );
    }

    // Adds a vector to this one
    public void Add( C_Vector v2 )
    {
        x += v2.x;
        y += v2.y;
        z += v2.z;
    }

    public C_Vector Plus( C_Vector v2 )
    {
        return new C_Vector( x + v2.x,
                             y + v2.y,
                             z + v2.z );
    }

    // Subtracts a vector from this one
    public void Subtract( C_Vector v2 )
    {
        x -= v2.x;
        y -= v2.y;
        z -= v2.z;
    }

    public C_Vector Minus( C_Vector v2 )
    {
        return new C_Vector( x - v2.x,
                             y - v2.y,
                             z - v2.z );
    }

    /**
     * Right-handed cross product, order matters: (1,0,0) x (0,1,0) gives (0,0,1), and swapping the
     * operands gives (0,0,-1).
     */
    public C_Vector Cross( C_Vector v2 )
    {
        return new C_Vector( y * v2.z - z * v2.y,
                             z * v2.x - x * v2.z,
                             x * v2.y - y * v2.x );
    }

    public void Negate()
    {
        x = -x;
        y = -y;
        z = -z;
    }
    
    public C_Vector Negative()
    {
        return new C_Vector( -x, -y, -z );
    }

    // Returns dot product
    public float Dot( C_Vector v2 )
    {
        return x * v2.x + y * v2.y + z * v2.z;
    }

    // Returns length of the vector
    public float Length()
    {
        // For (3, 4, 0) this gives 5; LengthSq gives 25 and needs no square root, which suits
        // distance comparisons.
        return (float)Math.sqrt( x * x + y * y + z * z );
    }

    // Returns squared length of the vector
    public float LengthSq()
    {
        return x * x + y * y + z * z;
    }

    // Changes vector into a unit vector
    public void Normalize()
    {
        float leng = (float) Math.sqrt( x * x + y * y + z * z );
        
        // Since sqrt is never negative, this only catches the zero vector: it stays (0,0,0)
        // instead of turning into NaN from dividing by zero.
        if( leng <= 0 )
            leng = 1;
        
        x /= leng;
        y /= leng;
        z /= leng;
    }

    // Returns a normalized vector
    public C_Vector Normalized()
    {
        float leng = (float) Math.sqrt( x * x + y * y + z * z );
        
        // Same zero-length guard as Normalize: the zero vector comes back as a new zero vector.
        if( leng <= 0 )
            leng = 1;
        
        return new C_Vector( x/leng, y/leng, z/leng );
    }
}
