/*
 * Copies view ids from R.id into public static int fields that are not final, so code reading
 * these fields sees whatever was last assigned to them. The values are taken once, when this class
 * is initialised, and assigning a field here leaves R.id itself unchanged. There are 71 fields in
 * all.
 */
package app.res;

public abstract class ViewIds {
    /**
     * Twenty-six fields, one per capital letter from A to Z, each copied from the R.id entry with
     * the same letter.
     */
    public static int viewIdUpperA = R.id.A;
    public static int viewIdUpperB = R.id.B;
    public static int viewIdUpperC = R.id.C;
    public static int viewIdUpperD = R.id.D;
    public static int viewIdUpperE = R.id.E;
    public static int viewIdUpperF = R.id.F;
    public static int viewIdUpperG = R.id.G;
    public static int viewIdUpperH = R.id.H;
    public static int viewIdUpperI = R.id.I;
    public static int viewIdUpperJ = R.id.J;
    public static int viewIdUpperK = R.id.K;
    public static int viewIdUpperL = R.id.L;
    public static int viewIdUpperM = R.id.M;
    public static int viewIdUpperN = R.id.N;
    public static int viewIdUpperO = R.id.O;
    public static int viewIdUpperP = R.id.P;
    public static int viewIdUpperQ = R.id.Q;
    public static int viewIdUpperR = R.id.R;
    public static int viewIdUpperS = R.id.S;
    public static int viewIdUpperT = R.id.T;
    public static int viewIdUpperU = R.id.U;
    public static int viewIdUpperV = R.id.V;
    public static int viewIdUpperW = R.id.W;
    public static int viewIdUpperX = R.id.X;
    public static int viewIdUpperY = R.id.Y;
    public static int viewIdUpperZ = R.id.Z;
    /**
     * Lowercase a to s each come as a pair, the plain letter followed by its 0-suffixed twin,
     * which gives 38 fields.
     */
    public static int viewIdLowerA = R.id.a;
    public static int viewIdLowerA0 = R.id.a0;
    public static int viewIdLowerB = R.id.b;
    public static int viewIdLowerB0 = R.id.b0;
    public static int viewIdLowerC = R.id.c;
    public static int viewIdLowerC0 = R.id.c0;
    public static int viewIdLowerD = R.id.d;
    public static int viewIdLowerD0 = R.id.d0;
    public static int viewIdLowerE = R.id.e;
    public static int viewIdLowerE0 = R.id.e0;
    public static int viewIdLowerF = R.id.f;
    public static int viewIdLowerF0 = R.id.f0;
    public static int viewIdLowerG = R.id.g;
    public static int viewIdLowerG0 = R.id.g0;
    public static int viewIdLowerH = R.id.h;
    public static int viewIdLowerH0 = R.id.h0;
    public static int viewIdLowerI = R.id.i;
    public static int viewIdLowerI0 = R.id.i0;
    public static int viewIdLowerJ = R.id.j;
    public static int viewIdLowerJ0 = R.id.j0;
    public static int viewIdLowerK = R.id.k;
    public static int viewIdLowerK0 = R.id.k0;
    public static int viewIdLowerL = R.id.l;
    public static int viewIdLowerL0 = R.id.l0;
    public static int viewIdLowerM = R.id.m;
    public static int viewIdLowerM0 = R.id.m0;
    public static int viewIdLowerN = R.id.n;
    public static int viewIdLowerN0 = R.id.n0;
    public static int viewIdLowerO = R.id.o;
    public static int viewIdLowerO0 = R.id.o0;
    public static int viewIdLowerP = R.id.p;
    public static int viewIdLowerP0 = R.id.p0;
    public static int viewIdLowerQ = R.id.q;
    public static int viewIdLowerQ0 = R.id.q0;
    public static int viewIdLowerR = R.id.r;
    public static int viewIdLowerR0 = R.id.r0;
    public static int viewIdLowerS = R.id.s;
    public static int viewIdLowerS0 = R.id.s0;
    /**
     * From t to z only the plain letter exists; there are no t0 to z0 fields.
     */
    public static int viewIdLowerT = R.id.t;
    public static int viewIdLowerU = R.id.u;
    public static int viewIdLowerV = R.id.v;
    public static int viewIdLowerW = R.id.w;
    public static int viewIdLowerX = R.id.x;
    public static int viewIdLowerY = R.id.y;
    public static int viewIdLowerZ = R.id.z;
}
