/*
 * A quaternion with vector part x, y, z and scalar part w, used to rotate C_Vector values. Times
 * is the Hamilton product this*q2. RotateVec rotates a vector by forming this*v*Inverse(). Inverse
 * and Invert produce the conjugate, which equals the true inverse only for unit-length
 * quaternions, so RotateVec gives a pure rotation only when this quaternion is normalized.
 */
package wad.com.wadviewer;

///////////////////////////////////////////////////////////////////////////////
//
///////////////////////////////////////////////////////////////////////////////	
public class C_Quat
{
    /**
     * The no-argument constructor leaves all four components at 0, not at the identity (0, 0, 0,
     * 1).
     */
    public float x, y, z, w;


    ///////////////////////////////////////////////////////////////////////////
    //
    ///////////////////////////////////////////////////////////////////////////
    public C_Quat()
    {
    }

    public C_Quat( float x, float y, float z, float w )
    {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }
    
    
        
    ///////////////////////////////////////////////////////////////////////////
    //
    ///////////////////////////////////////////////////////////////////////////
    public void Set( float x, float y, float z, float w )
    {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public void Set( C_Quat q2 )
    {
        x = q2.x;
        y = q2.y;
        z = q2.z;
        w = q2.w;
    }

    
    
    ///////////////////////////////////////////////////////////////////////////
    //
    ///////////////////////////////////////////////////////////////////////////
    public void RotateVec( C_Vector v )
    {
        // Turns the vector into a pure quaternion (w = 0) so that it can take part in the product.
        C_Quat q = new C_Quat( v.x, v.y, v.z, 0 );
        // Computes this * (v * conjugate); the w of the result is dropped and only x, y, z are
        // written back into v.
        C_Quat rot = Times( q.Times( Inverse() ) );

        v.Set( rot.x, rot.y, rot.z );
    }

    
    
    ///////////////////////////////////////////////////////////////////////////
    //
    ///////////////////////////////////////////////////////////////////////////
    public void Invert()
    {
        // Conjugates in place by negating the vector part; w is left unchanged.
        x = -x;
        y = -y;
        z = -z;
    }

    
    
    ///////////////////////////////////////////////////////////////////////////
    //
    ///////////////////////////////////////////////////////////////////////////
    public C_Quat Inverse()
    {
        return new C_Quat( -x, -y, -z, w );
    }

    
    
    ///////////////////////////////////////////////////////////////////////////
    //
    ///////////////////////////////////////////////////////////////////////////
    public C_Quat Times( C_Quat q2 )
    {
        // Result is this*q2 in that order, and the product is not commutative: this = (1,0,0,0)
        // times q2 = (0,1,0,0) gives (0,0,1,0), whereas the reverse order gives (0,0,-1,0).
        return new C_Quat(	q2.w*x + q2.x*w - q2.y*z + q2.z*y,
                            q2.w*y + q2.x*z + q2.y*w - q2.z*x,
                            q2.w*z - q2.x*y + q2.y*x + q2.z*w,
                            q2.w*w - q2.x*x - q2.y*y - q2.z*z );
    }
}
