/*
 * Keeps triangles in fixed slots of three direct buffers and draws them with a lighting shader.
 * storeTriangle takes a slot from an Allocator, writes per-vertex position plus luminance (4
 * floats), a face normal repeated per vertex (3 floats) and chroma (2 bytes), and records the slot
 * in changes; freeTriangle zeroes the positions and records the slot too. TriangleShader.init must
 * run before render, which uploads whole buffers the first time and afterwards only recorded slots
 * through BufferMgr, then draws every slot up to the highest ever used. Two light directions and
 * colours are sent as uniforms on each render.
 */
package com.priberio.chendu

import Vector3dArray.{VecArr,mkVec}

import com.jogamp.opengl.{GL,GL2,GLAutoDrawable}

import java.nio.{FloatBuffer,Buffer}
import com.jogamp.common.nio.Buffers
import com.jogamp.opengl.math.FloatUtil
import com.jogamp.opengl.util.PMVMatrix

import com.priberio.skeye.Vector3d

final class BatchedTriangleData(maxTrianglesIn: Int) {
  /**
   * Capacity is capped at 1<<22 = 4,194,304 triangles whatever the argument.
   */
  val maxTriangles  = math.min(maxTrianglesIn, (1<<22))
  println(s"TriangleData ${maxTriangles}")

  /**
   * Per triangle: chroma 3 vertices × 2 bytes, normals 3 × 3 floats, position and luminance 3 × 4
   * floats; a slot number times these counts gives its start.
   */
  val faceChromaBuffer   = Buffers.newDirectByteBuffer(maxTriangles*3*2)
  val faceNormalBuffer   = Buffers.newDirectFloatBuffer(maxTriangles*3*3)
  val  facePosLumBuffer  = Buffers.newDirectFloatBuffer(maxTriangles*3*4)

  private val perFaceAllocator = new Allocator(maxTriangles)

  private var geomChanged    = true
  /**
   * Highest slot ever handed out; it only grows, and render draws every slot from 0 to it, freed
   * ones included.
   */
  private var maxTriangleIndex  = -1
  var triangleCount       = 0
  var genCount: Short     = 0

  def storeTriangle(vec0: VecArr, vec1: VecArr, vec2: VecArr, lvl: Int): Int = {
    val location = perFaceAllocator.alloc
    
    if (maxTriangleIndex < location) maxTriangleIndex = location

    // Vertices are written as vec1, vec0, vec2 and the normal uses that same order; e.g.
    // vec1=(0,0,0), vec0=(1,0,0), vec2=(0,1,0) gives normal (0,0,1).
    storeNormal(vec1, vec0, vec2, location)

    facePosLumBuffer.position(location*3*4)
    // The fourth float of each vertex is the luminance the shader reads as a_PositionLum.w, fixed
    // at 1.0 here.
    facePosLumBuffer.put(vec1) ; facePosLumBuffer.put(1.0f)
    facePosLumBuffer.put(vec0) ; facePosLumBuffer.put(1.0f)
    facePosLumBuffer.put(vec2) ; facePosLumBuffer.put(1.0f)

    faceChromaBuffer.position(location*3*2)
    // Zero chroma gives u = v = 0 in the shader, so r = g = b = lum and only the lights tint the
    // colour.
    val chroma = 0x0.toShort
    faceChromaBuffer.putShort(chroma)
    faceChromaBuffer.putShort(chroma)
    faceChromaBuffer.putShort(chroma)

    geomChanged = true
    triangleCount += 1

    // Recording the slot lets render upload just this triangle instead of the whole buffer.
    changes += location
    
    location
  }

  /**
   * Only positions and luminance are zeroed, so all three vertices collapse to the origin and the
   * slot, still drawn by render, covers no area; normals and chroma keep old values until the slot
   * is reused.
   */
  def freeTriangle(location: Int, lvl: Int) {
    perFaceAllocator.free(location)

    facePosLumBuffer.position(location*3*4)
    facePosLumBuffer.put(zeroArray12)
    
    geomChanged = true

    changes += location
    
    triangleCount -= 1
  }

  private def resetGeom {
    geomChanged = false 
  }
  
  /**
   * The normal is the cross product of edges v1−v0 and v2−v1 divided by its length, written once
   * per vertex because the shader reads normals per vertex.
   */
  private def storeNormal(v0: VecArr, v1: VecArr, v2: VecArr, faceIdx: Int) {
    val ax = v1(0)-v0(0)
    val ay = v1(1)-v0(1)
    val az = v1(2)-v0(2)

    val bx = v2(0)-v1(0)
    val by = v2(1)-v1(1)
    val bz = v2(2)-v1(2)

    val vRx = ay*bz - az*by
    val vRy = az*bx - ax*bz
    val vRz = ax*by - ay*bx

    val vRLen = math.sqrt(vRx*vRx + vRy*vRy + vRz*vRz).toFloat

    val vRxn = vRx/vRLen
    val vRyn = vRy/vRLen
    val vRzn = vRz/vRLen

    faceNormalBuffer.position(faceIdx*3*3)
    faceNormalBuffer.put(vRxn) ; faceNormalBuffer.put(vRyn) ; faceNormalBuffer.put(vRzn)
    faceNormalBuffer.put(vRxn) ; faceNormalBuffer.put(vRyn) ; faceNormalBuffer.put(vRzn)
    faceNormalBuffer.put(vRxn) ; faceNormalBuffer.put(vRyn) ; faceNormalBuffer.put(vRzn)
  }

  /**
   * Slot numbers touched since the last upload; render turns them into an IntSet and clears the
   * list after uploading.
   */
  private var changes = new IntList()

  /**
   * The vertex shader turns luminance and chroma into RGB with YUV-style coefficients and scales
   * each channel by 0.02 ambient plus, per light, the clamped dot product of normal and light
   * direction times the light colour; back faces are painted dark red.
   */
  object TriangleShader extends Shader {
    /**
     * NUM_LIGHTS sizes the uniform arrays; the object is initialised on first access, after the
     * constructor has set NUM_LIGHTS to 2.
     */
    private val vSrc =s"""
      | uniform mat4 u_PMV;
      | uniform vec3 u_LightPos[$NUM_LIGHTS];
      | uniform vec3 u_LightColor[$NUM_LIGHTS];
      | uniform int u_NumLights;
      | attribute vec4 a_PositionLum;
      | attribute vec3 a_Normal;
      | attribute vec2 a_colorUV;
      | varying_out vec4 v_color;
      | void main(void) {
      |   float lum = a_PositionLum.w;
      |   float u = a_colorUV.x;
      |   float v = a_colorUV.y;
      |   float r = lum + (v/0.877);
      |   float g = lum - (0.395*u + 0.581*v);
      |   float b = lum + (u/0.492);
      |   vec3 diffuseFactor = vec3(0.02, 0.02, 0.02);
      |   int i = 0;
      |   for (i = 0; i<u_NumLights; i++) {
      |     diffuseFactor += max(0.0, dot(a_Normal, u_LightPos[i])) * u_LightColor[i];
      |   }
      |   v_color = vec4(r*diffuseFactor.x, g*diffuseFactor.y, b*diffuseFactor.z, 1.0);
      |   gl_Position = u_PMV * vec4(a_PositionLum.xyz, 1);
      | }
    """.stripMargin
    
    private val fSrc = """
      | varying_in vec4 v_color;
      | void main(void) {
      |   // gl_FragColor = vec4(1.0, 0.0, 1.0, 1.0);
      |   if(gl_FrontFacing) {
      |     gl_FragColor = v_color;
      |   } else {
      |     gl_FragColor = vec4(0.2, 0.0, 0.0, 1.0);
      |   }
      | }
    """.stripMargin

    /**
     * Heap-backed so FloatUtil can write the projection × modelview product straight into its
     * array.
     */
    private val pmvBuffer = FloatBuffer.allocate(16)

    private var pmvLoc      = -1
    private var lightLoc      = -1
    private var lightColorLoc = -1
    private var numLightLoc   = -1
    private var posLumLoc   = -1
    private var normLoc     = -1
    private var colorUVLoc  = -1

    private val buffers = new Array[Int](6)
    /**
     * False until the first upload, which allocates full-capacity storage; later uploads only
     * patch that storage.
     */
    private var buffersCreated  = false

    /**
     * Must run with a current GL context before render: it hands the shader sources to
     * Shader.init, looks up each uniform and attribute location, and generates the buffer names.
     */
    def init(drawable: GLAutoDrawable) {
      super.init(drawable, vSrc, fSrc)

      val gl = drawable.getGL.getGL2

      pmvLoc   = gl.glGetUniformLocation(program.program, "u_PMV")      
      lightLoc      = gl.glGetUniformLocation(program.program, "u_LightPos")
      lightColorLoc = gl.glGetUniformLocation(program.program, "u_LightColor")
      numLightLoc     = gl.glGetUniformLocation(program.program, "u_NumLights")
      posLumLoc  = gl.glGetAttribLocation(program.program, "a_PositionLum")
      colorUVLoc     = gl.glGetAttribLocation(program.program, "a_colorUV")
      normLoc   = gl.glGetAttribLocation(program.program, "a_Normal")
      
      gl.glGenBuffers(buffers.length, buffers, 0)
    }

    def render(drawable: GLAutoDrawable, pmv: PMVMatrix) {
      val gl = drawable.getGL.getGL2

      // The program is bound first because glUniform calls act on the program in use.
      program.useProgram(gl, true)

      FloatUtil.multMatrix(pmv.glGetPMatrixf, pmv.glGetMvMatrixf, pmvBuffer.array)

      gl.glUniformMatrix4fv(pmvLoc, 1, false, pmvBuffer)
      gl.glUniform3fv(lightLoc, NUM_LIGHTS, lightData, 0)
      gl.glUniform3fv(lightColorLoc, NUM_LIGHTS, lightColorData, 0)
      gl.glUniform1i(numLightLoc, NUM_LIGHTS)

      if (geomChanged) {
        // The set is taken before resetGeom and changes.clear, so every slot recorded since the
        // last upload is sent.
        val changeSet = changes.toSet
        
        resetGeom

        // Store and free leave positions mid-buffer and the upload calls read from the current
        // position, so each buffer is rewound to 0.
        facePosLumBuffer.position(0)
        faceChromaBuffer.position(0)
        faceNormalBuffer.position(0)

        gl.glEnableVertexAttribArray(posLumLoc)
        gl.glBindBuffer(GL.GL_ARRAY_BUFFER, buffers(0))
        if (buffersCreated) {
          // Floats: 4 bytes per element, 12 per triangle, so slot 10 is written at byte 480, 48
          // bytes long.
          BufferMgr.applyChanges(changeSet, facePosLumBuffer, 4, 1, 12, maxTriangleIndex + 1, gl)
        } else {
          // Allocates storage for the full capacity, 48 bytes per triangle, so later sub-data
          // patches fit inside it.
          gl.glBufferData(GL.GL_ARRAY_BUFFER, 3*4*4*maxTriangles, facePosLumBuffer, GL.GL_DYNAMIC_DRAW)
        }
        gl.glVertexAttribPointer(posLumLoc, 4, GL.GL_FLOAT, false, 16, 0)

        gl.glEnableVertexAttribArray(normLoc)
        gl.glBindBuffer(GL.GL_ARRAY_BUFFER, buffers(1))
        if (buffersCreated) {
          BufferMgr.applyChanges(changeSet, faceNormalBuffer, 4, 1, 9, maxTriangleIndex + 1, gl)
        } else {
          gl.glBufferData(GL.GL_ARRAY_BUFFER, 3*3*4*maxTriangles, faceNormalBuffer, GL.GL_DYNAMIC_DRAW)
        }
        gl.glVertexAttribPointer(normLoc, 3, GL.GL_FLOAT, false, 12, 0)

        gl.glEnableVertexAttribArray(colorUVLoc)
        gl.glBindBuffer(GL.GL_ARRAY_BUFFER, buffers(3))
        if (buffersCreated) {
          // Bytes: size 1 and 6 per triangle, so slot 10 goes to byte offset 60.
          BufferMgr.applyChanges(changeSet, faceChromaBuffer, 1, 1, 6, maxTriangleIndex + 1, gl)
        } else {
          gl.glBufferData(GL.GL_ARRAY_BUFFER, 3*2*maxTriangles, faceChromaBuffer, GL.GL_DYNAMIC_DRAW)
        }
        // Two signed bytes per vertex, normalized so the shader sees u and v in the range −1 to 1.
        gl.glVertexAttribPointer(colorUVLoc, 2, GL.GL_BYTE, true, 2, 0)

        buffersCreated = true
        changes.clear()
      }

      // Three vertices per slot up to maxTriangleIndex, e.g. slots 0 to 9 give 30 vertices; with
      // nothing stored it is −1 and the count is 0.
      gl.glDrawArrays(GL.GL_TRIANGLES, 0, 3*(maxTriangleIndex+1))
    }
  }

  val NUM_LIGHTS = 2
  /**
   * Three floats per light; idx given to setLight or setLightColor must be 0 or 1, otherwise the
   * array index throws.
   */
  private val lightData = new Array[Float](NUM_LIGHTS * 3)
  private val lightColorData = new Array[Float](NUM_LIGHTS * 3)

  def setLight(idx: Int, invVec: Vector3dArray.VecArr): Unit = {
    println(s"Setting light $idx to ${invVec.mkString(",")}")
    val i = idx * 3
    lightData(i+0) = invVec(0)
    lightData(i+1) = invVec(1)
    lightData(i+2) = invVec(2)
  }

  def setLight(idx: Int, invVec: Vector3d): Unit = {
    println(s"Setting light $idx to $invVec")
    val i = idx * 3
    lightData(i+0) = invVec.x.toFloat
    lightData(i+1) = invVec.y.toFloat
    lightData(i+2) = invVec.z.toFloat
  }

  def setLightColor(idx: Int, color: VecArr): Unit = {
    val i = idx * 3
    lightColorData(i+0) = color(0)
    lightColorData(i+1) = color(1)
    lightColorData(i+2) = color(2)
  }

  def getLight(idx: Int): Vector3d = {
    val i = idx * 3
    new Vector3d(lightData(i), lightData(i+1), lightData(i+2))
  }

  // Constructor defaults: a white light along normalised (10,0,10) and a blue-green one along
  // normalised (−10,−10,−10).
  setLight(0, Vector3dArray.normalised(mkVec(10f, 0f, 10f)))
  setLightColor(0, mkVec(1.0f, 1.0f, 1.0f))
  
  setLight(1, Vector3dArray.normalised(mkVec(-10, -10, -10)))
  setLightColor(1, mkVec(0.3f, 0.9f, 0.8f))

  private val zeroArray12 = Array.fill(12)(0.0f)
}

/**
 * Patches the bound GL_ARRAY_BUFFER from a CPU buffer of fixed-size records: size is bytes per
 * element, stride elements per record, sizeScale turns an element index into buffer position
 * units, maxObjs bounds the full upload.
 */
object BufferMgr {
  // Uploads only the changed objects, or the whole range when there are too many changes
  def applyChanges(changeSet: IntSet, buf: Buffer, size: Int, sizeScale: Int, stride: Int, maxObjs: Int, gl: GL2): Unit = {
    // Above 4096 changed slots a single upload of the first maxObjs records replaces per-slot
    // calls, reading from the position render rewound to 0.
    if (changeSet.size > 4096) {
      gl.glBufferSubData(GL.GL_ARRAY_BUFFER, 0, size*stride*maxObjs, buf)
    } else {
      val N = changeSet.size
      var i = 0
      while (i < N) {
        val idx = changeSet.data(i)
        val location = stride*idx

        // Each call sends size*stride bytes from the buffer position, so the position is moved to
        // the record's start first.
        buf.position(sizeScale*location)
        gl.glBufferSubData(GL.GL_ARRAY_BUFFER, size*location, size*stride, buf)
        i += 1
      }
    }
  }
}
