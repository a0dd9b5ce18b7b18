/*
 * Walks an FBX-style text held in one String, where each node is a line of the form "Name:
 * params", indented by tabs. A node object holds the offset of its own line and a search cursor.
 * FirstNodeNamed resets that cursor to the node's line, and each NextNodeNamed call then returns
 * the next matching line after it. A failed search returns a node whose offset is -1. Parameter
 * readers split the node's line after ": ", and the array readers take a count from the first
 * parameter and the values from the next line named "a".
 */
package wad.com.wadviewer;

public class C_FBXNode {
	public C_FBXNode()
	{
		m_Offset = 0;
		m_SearchOffset = 0;
	}

	public C_FBXNode(int NewOffset)
	{
		m_Offset = NewOffset;
		m_SearchOffset = NewOffset;
	}

	/**
	 * The scan starts at this node's own line, so that line can match too.
	 */
	public C_FBXNode FirstNodeNamed(String Data, String NodeName)
	{
		m_SearchOffset = m_Offset;
		return NextNodeNamed(Data, NodeName);
	}

	/**
	 * Scans forward at any indentation, skipping blank lines and lines that start with ';' or '}'.
	 * A line matches when the text between its leading tabs and its first ':' equals NodeName
	 * exactly. The cursor moves past each match, so repeated calls walk through successive
	 * matches.
	 */
	public C_FBXNode NextNodeNamed(String Data, String NodeName)
	{
		int DataLength = Data.length();
		int FoundOffset = -1;

		while ((m_SearchOffset >= 0) && (m_SearchOffset < DataLength))
		{
			int NewLineOffset = Data.indexOf('\n', m_SearchOffset);
			// When no '\n' remains, indexOf gives -1 and the scan stops, so a last line without a
			// newline is never examined.
			if (NewLineOffset >= m_SearchOffset)
			{
				String Line = Data.substring(m_SearchOffset, NewLineOffset);
				int LineLength = Line.length();

				if (Line.isEmpty())
				{
					// Skip blank lines.
					++NewLineOffset;
					m_SearchOffset = NewLineOffset;
					continue;
				}
				int LineOffset = 0;
				while ((LineOffset < LineLength) && (Line.charAt(LineOffset) == '\t'))
				{
					++LineOffset;
				}

				if (LineOffset < LineLength)
				{
					if ((Line.charAt(LineOffset) == ';') || (Line.charAt(LineOffset) == '}'))
					{
						// Skip comments and end of nodes.
						++NewLineOffset;
						m_SearchOffset = NewLineOffset;
						continue;
					}

					int ColonOffset = Line.indexOf(':');
					// A match needs a nonempty name before the colon; a line with no colon is
					// stepped over.
					if (ColonOffset > LineOffset)
					{
						String FoundNodeName = Line.substring(LineOffset, ColonOffset);
						if (FoundNodeName.compareTo(NodeName) == 0)
						{
							FoundOffset = m_SearchOffset;
							++NewLineOffset;
							m_SearchOffset = NewLineOffset;
							break;
						}
					}
				}
				NewLineOffset++;
				m_SearchOffset = NewLineOffset;
				continue;
			}
			break;
		}
		// A cursor of -1 makes every later NextNodeNamed call return an invalid node.
		if (m_SearchOffset >= DataLength)
		{
			m_SearchOffset = -1;
		}
		return (new C_FBXNode(FoundOffset));
	}

	public boolean IsValid()
	{
		return (m_Offset >= 0);
	}

	/**
	 * Parameters start two characters past the first ':' to skip ": ", and each later one starts
	 * two past the previous end, skipping ", " or " {". Example: for "Vertices: *6 {" the colon is
	 * at 8, the start is 10, and the end is '{' minus one, 12, giving "*6".
	 */
	public boolean HasProperty(String Data, String PropertyName)
	{
		boolean bReturn = false;

		int NewLineOffset = Data.indexOf('\n', m_Offset);
		String Line = Data.substring(m_Offset, NewLineOffset);
		int LineLength = Line.length();

		int ParameterOffset = Line.indexOf(':', 0) + 2;
		while (ParameterOffset < (LineLength - 1))
		{
			int NextCommaOffset = Line.indexOf(',', ParameterOffset);
			int NextPropertyOffset = Line.indexOf('{', ParameterOffset);
			if (NextCommaOffset >= 0)
			{
				// With no '{' on the line, the comma alone ends the parameter.
				NextPropertyOffset = (NextPropertyOffset < 0) ? NextCommaOffset :
					Math.min(NextCommaOffset, (NextPropertyOffset - 1));
			}
			else
			{
				NextPropertyOffset -= 1;
			}
			if (NextPropertyOffset < 0)
			{
				NextPropertyOffset = LineLength;
			}

			String Parameter = Line.substring(ParameterOffset, NextPropertyOffset);
			if (Parameter.compareTo(PropertyName) == 0)
			{
				bReturn = true;
				break;
			}

			ParameterOffset = NextPropertyOffset + 2;
		}

		return bReturn;
	}

	/**
	 * Example: for the line Model: 1, "Name", "Mesh" { with index 1, the first parameter ends at
	 * the comma at 8. The next starts at 10 and ends at the comma at 16, so the result is "Name"
	 * with its quotes. Returns "ERROR" when there are too few parameters.
	 */
	public String GetParameter(String Data, int WantedParameter)
	{
		int NewLineOffset = Data.indexOf('\n', m_Offset);
		String Line = Data.substring(m_Offset, NewLineOffset);
		int LineLength = Line.length();
		int CurrentParameter = 0;

		int ParameterStart = Line.indexOf(':', 0) + 2;
		while (ParameterStart < (LineLength - 1))
		{
			int NextCommaOffset = Line.indexOf(',', ParameterStart);
			int NextPropertyOffset = Line.indexOf('{', ParameterStart);
			if (NextCommaOffset >= 0)
			{
				// With no '{' on the line, the comma alone ends the parameter.
				NextPropertyOffset = (NextPropertyOffset < 0) ? NextCommaOffset :
					Math.min(NextCommaOffset, (NextPropertyOffset - 1));
			}
			else
			{
				NextPropertyOffset--;
			}
			if (NextPropertyOffset < 0)
			{
				NextPropertyOffset = LineLength;
			}

			if (CurrentParameter == WantedParameter)
			{
				return Line.substring(ParameterStart, NextPropertyOffset);
			}
			CurrentParameter++;

			ParameterStart = NextPropertyOffset + 2;
		}

		return "ERROR";
	}

	/**
	 * Strips the '*' from a first parameter such as "*3" to get the count. The values start after
	 * the "a: " of the first following "a" line, and every value but the last ends at a comma.
	 */
	public float[] GetFloatArray(String Data)
	{
		String SizeParameter = GetParameter(Data, 0);
		SizeParameter = SizeParameter.substring(1);
		int Size = Integer.parseInt(SizeParameter);
		C_FBXNode AChild = FirstNodeNamed(Data, "a");
		float[] ReturnArray = new float[Size];

		int ParameterStart = Data.indexOf(':', AChild.m_Offset) + 2;
		for (int i = 0; i < Size; i++)
		{
			int NextParameterStart;

			if (i < (Size-1))
			{
				NextParameterStart = Data.indexOf(',', ParameterStart);
			}
			else
			{
				NextParameterStart = Data.indexOf('\n', ParameterStart);
				// When the newline sits exactly at ParameterStart, the last value starts on the
				// next line, so the newline after it is used instead. Float.parseFloat trims the
				// leading newline.
				if (NextParameterStart < (ParameterStart + 1))
				{
					NextParameterStart = Data.indexOf('\n', NextParameterStart + 1);
				}
			}

			String FloatParameter = Data.substring(ParameterStart, NextParameterStart);
			ReturnArray[i] = Float.parseFloat(FloatParameter);
			ParameterStart = NextParameterStart + 1;
		}
		return ReturnArray;
	}

	public int[] GetIntArray(String Data)
	{
		String SizeParameter = GetParameter(Data, 0);
		SizeParameter = SizeParameter.substring(1);
		int Size = Integer.parseInt(SizeParameter);
		C_FBXNode AChild = FirstNodeNamed(Data, "a");
		int[] ReturnArray = new int[Size];

		int ParameterStart = Data.indexOf(':', AChild.m_Offset) + 2;
		for (int i=0;i<Size;i++)
		{
			int NextParameterStart;

			if (i < (Size-1))
			{
				NextParameterStart = Data.indexOf(',', ParameterStart);
			}
			else
			{
				NextParameterStart = Data.indexOf('\n', ParameterStart);
				// As in GetFloatArray, a last value on the next line ends at the newline after it.
				if (NextParameterStart < (ParameterStart + 1))
				{
					NextParameterStart = Data.indexOf('\n', NextParameterStart + 1);
				}
			}

			// Integer.parseInt rejects whitespace, so a newline after a comma or a line break is
			// skipped here first.
			while (Data.charAt(ParameterStart) == '\n')
			{
				ParameterStart++;
			}
			String IntParameter = Data.substring(ParameterStart, NextParameterStart);
			ReturnArray[i] = Integer.parseInt(IntParameter);
			ParameterStart = NextParameterStart + 1;
		}
		return ReturnArray;
	}

	/**
	 * m_Offset is the start of this node's line, or -1 for an invalid node. m_SearchOffset is
	 * NextNodeNamed's cursor, and it becomes -1 once the data is exhausted.
	 */
	private int m_Offset;
	private int m_SearchOffset;
}
